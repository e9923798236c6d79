// Stand-in of the host platform (its real code is not available): base of custom select columns.
package com.elnovio.pl.system.database.impl;

import gw.api.database.IQuerySelectColumn;

public abstract class AbstractQuerySelectColumn implements IQuerySelectColumn {
}
