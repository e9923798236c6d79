/*
 * Maps each rule action to a permission key and guards actions with that key. Each check first
 * honours the PermCheck permitted mark and then asks the current user. When neither allows the
 * action, it throws InsufficientPermissionException carrying the key. The target-based check and
 * hasPermission also ask the controller whether the rule type is supported before the user is
 * consulted.
 */
package com.elnovio.bizrules.management;

import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.InsufficientPermissionException;
import com.elnovio.pl.system.security.PermCheck;
import com.elnovio.pl.system.security.PermissionKey;

import entity.Rule;
import entity.RuleVersion;
import entity.User;

import gw.api.locale.DisplayKey;
import gw.bizrules.management.BizRulesVersionController;
import gw.entity.IEntityType;

import java.util.function.Supplier;

/**
 * The permissions on rules, checked against the current user.
 */
public enum RulePermission {
    EDIT, APPROVE, DEPLOY, IMPORT, VIEW;

    /**
     * The key is "rule" plus the lower-case constant name; for example, VIEW gives ruleview. These
     * are the strings the example user is given.
     */
    private final PermissionKey _permissionKey = new PermissionKey("rule" + name().toLowerCase());

    public PermissionKey getPermissionKey() {
        return _permissionKey;
    }

    /**
     * Runs the action when the current user holds this permission for the rule type of the target (a
     * rule type, a rule or a rule version), or when the call is already marked permitted.
     */
    public <T> T withPermissionCheck(Object target, BizRulesVersionController controller, Supplier<T> action) {
        // The permitted mark short-circuits the check. When it is set, getRuleType is never
        // evaluated, so no target is inspected.
        if (!PermCheck.isPermitted() && !hasPermission(getRuleType(target), controller)) {
            throw new InsufficientPermissionException(_permissionKey.getExceptionMessage(), _permissionKey);
        }
        return action.get();
    }

    /**
     * Runs the action when the current user holds this permission, or the call is already marked permitted.
     */
    public <T> T withPermissionCheck(Supplier<T> action) {
        // Unlike the target-based form, this check does not call the controller's rule type check.
        if (!PermCheck.isPermitted() && !getCurrentUser().hasPermission(_permissionKey)) {
            throw new InsufficientPermissionException(_permissionKey.getExceptionMessage(), _permissionKey);
        }
        return action.get();
    }

    public boolean hasPermission(IEntityType ruleType, BizRulesVersionController controller) {
        // The support check runs before the user is consulted. Whatever the controller does for an
        // unsupported type happens first, and the key checked is the same for every type.
        controller.checkThatRuleTypeSupported(ruleType);
        return getCurrentUser().hasPermission(_permissionKey);
    }

    /**
     * True when the user holds this permission for at least one concrete rule type.
     */
    public boolean hasAnyPermission(BizRulesVersionController controller) {
        // Abstract types are skipped. Because the user check uses the same key for every type, the
        // types affect the result only through the controller's support check.
        return Rule.TYPE.get().getAllSubtypes().stream()
                .anyMatch(type -> !type.isAbstract() && hasPermission(type, controller));
    }

    private static IEntityType getRuleType(Object target) {
        if (target instanceof IEntityType) {
            return (IEntityType) target;
        }
        // A RuleVersion is resolved to its rule, and any other target is cast to Rule. An
        // unrelated object therefore raises ClassCastException, and a null target raises
        // NullPointerException on the next line.
        Rule rule = target instanceof RuleVersion ? ((RuleVersion) target).getRule() : (Rule) target;
        return rule.getIntrinsicType();
    }

    private User getCurrentUser() {
        User user = PLDependencies.getCommonDependencies().getCurrentUser();
        // Having no current user counts as a denial and is raised with the same exception type as
        // a missing permission.
        if (user == null) {
            throw new InsufficientPermissionException(DisplayKey.get("Java.Permission.NoUserDefined"), _permissionKey);
        }
        return user;
    }
}
