// Stand-in of the host platform (its real code is not available): the base class of work queue workers.
package com.elnovio.pl.system.workqueue;

public abstract class AbstractDistributedWorker<W> implements DistributedWorker<W> {
}
