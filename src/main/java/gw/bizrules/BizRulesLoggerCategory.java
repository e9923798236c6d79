/*
 * Shared SLF4J loggers. The dotted name makes BizRules.Import a child of BizRules, so levels set
 * on BizRules also govern it unless it is set separately.
 */
package gw.bizrules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log categories of the business rules module.
 */
public final class BizRulesLoggerCategory {

  public static final Logger BIZRULES = LoggerFactory.getLogger("BizRules");
  public static final Logger BIZRULES_IMPORT = LoggerFactory.getLogger("BizRules.Import");
}
