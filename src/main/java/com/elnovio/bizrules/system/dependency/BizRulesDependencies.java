/*
 * Gives static access to one version controller and one cache, shared by the whole JVM. The cache
 * exists from class load. The controller is created on the first call and returned on every later
 * one, so tests that reset the database still get the same controller.
 */
package com.elnovio.bizrules.system.dependency;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.system.BizRulesCache;

/**
 * Static access to the module's single version controller and its cache. The controller is created on
 * first use; the host starts it with {@code start()}.
 */
public final class BizRulesDependencies {

    private static final BizRulesCache CACHE = new BizRulesCache();

    private static BizRulesVersionControllerImpl _versionController;

    private BizRulesDependencies() {
    }

    /**
     * Synchronized so two first calls at the same moment cannot create two controllers.
     */
    public static synchronized BizRulesVersionControllerImpl getBizRulesVersionController() {
        if (_versionController == null) {
            _versionController = new BizRulesVersionControllerImpl();
        }
        return _versionController;
    }

    public static BizRulesCache getBizRulesCache() {
        return CACHE;
    }
}
