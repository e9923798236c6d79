/*
 * Lets page helpers open a version details popup and reach the controller without knowing the
 * concrete page; the tests supply a stub whose popup method does nothing.
 */
package gw.bizrules.pcf;

import entity.RuleVersion;

import gw.bizrules.management.BizRulesVersionController;

/**
 * Navigation and controller access that a page hands to the page helpers.
 */
public interface BizRulesPageNavigationSupport {

  void pushRuleVersionDetailsPopup(RuleVersion version, boolean pending);

  BizRulesVersionController getVersionController();
}
