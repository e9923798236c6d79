// Stand-in of the host platform (its real code is not available): marks a service object that the platform keeps for the life of the server.
package com.elnovio.pl.system.dependency;

public interface ImInUrData {
}
