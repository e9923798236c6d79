/*
 * Starts the rules module once and then stops it. It first sets a current user holding all five
 * rule permissions and registers the validator work queue with the batch process manager. It then
 * takes the version controller from the module's dependencies, starts it, prints its system id and
 * whether deployment is enabled, and stops it.
 */
package com.elnovio.bizrules.example;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.validator.BizRulesValidatorWorkQueue;
import com.elnovio.pl.system.dependency.PLDependencies;

import entity.User;

/**
 * Does the host platform's part on the stand-in: a current user, the validator work queue registered with
 * the batch manager, then the module created and started. Configuration comes from system properties.
 */
public class BizRulesExample {

    public static void main(String[] args) throws Exception {
        // The user name comes from the bizrules.example.user system property and defaults to
        // admin. The five strings match the keys RulePermission builds as "rule" plus the
        // lower-case constant name, so every rule permission check finds its key on this user.
        PLDependencies.getCommonDependencies().setCurrentUser(new User(System.getProperty("bizrules.example.user", "admin"),
                "ruleedit", "ruleapprove", "ruledeploy", "ruleimport", "ruleview"));
        // The queue is registered before the module is started, so it is already in place when
        // start() runs.
        PLDependencies.getBatchProcessManager().register(new BizRulesValidatorWorkQueue());

        BizRulesVersionControllerImpl module = BizRulesDependencies.getBizRulesVersionController();
        module.start();
        System.out.println("Business rules module started on " + module.getSystemId() + ", deployment "
                + (module.isDeploymentEnabled() ? "enabled" : "disabled"));
        // stop() follows the printout directly, so nothing runs between start and stop.
        module.stop();
    }
}
