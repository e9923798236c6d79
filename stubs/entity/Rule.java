// Stand-in of the host platform (its real code is not available): entity Rule, as generated from the module's data model.
package entity;

import com.elnovio._generated.entity.RuleInternal;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.TransactionCallback;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Rule extends KeyableBean implements RuleInternal {
  public static final EntityTypeReference<Rule> TYPE = new EntityTypeReference<>(new EntityType<>(Rule.class, KeyableBean.TYPE.get(), Rule::new, () -> typekey.Rule.TC_RULE));
  public static final EntityPropertyInfo NAME_PROP = TYPE.get().prop("Name");
  public static final EntityPropertyInfo AVAILABLETORUN_PROP = TYPE.get().prop("AvailableToRun");
  public static final EntityPropertyInfo RULECONDITION_PROP = TYPE.get().link("RuleCondition", RuleCondition.class);
  public static final EntityPropertyInfo UPDATETIME_PROP = TYPE.get().prop("UpdateTime");
  public static final EntityPropertyInfo UPDATEUSERNAME_PROP = TYPE.get().prop("UpdateUserName");
  public static final EntityPropertyInfo UPDATESYSTEMID_PROP = TYPE.get().prop("UpdateSystemId");

  public Rule(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public String getName() { return (String) getFieldValue("Name"); }
  public void setName(String value) { setFieldValue("Name", value); }
  public boolean isAvailableToRun() { return Boolean.TRUE.equals(getFieldValue("AvailableToRun")); }
  public void setAvailableToRun(Boolean value) { setFieldValue("AvailableToRun", value); }
  public RuleCondition getRuleCondition() { return getLink("RuleCondition"); }
  public void setRuleCondition(RuleCondition value) { setFieldValue("RuleCondition", value); }
  public void setUpdateTime(Date value) { setFieldValue("UpdateTime", value); }
  public String getUpdateUserName() { return (String) getFieldValue("UpdateUserName"); }
  public void setUpdateUserName(String value) { setFieldValue("UpdateUserName", value); }
  public void setUpdateSystemId(String value) { setFieldValue("UpdateSystemId", value); }

  public List<RuleCommandDefinition> getOrderedRuleCommandDefinitions() { return getArray(RuleCommandDefinition.TYPE.get(), "Rule"); }
  public List<RuleVariable> getOrderedRuleVariables() { return getArray(RuleVariable.TYPE.get(), "Rule"); }

  /** The stored validation result; null until it is computed. */
  public Boolean isValid() {
    List<RuleValidationInfo> infos = getArray(RuleValidationInfo.TYPE.get(), "Rule");
    return infos.isEmpty() ? null : infos.get(0).getValid();
  }

  /** Complete definition: a name, and every condition line, command parameter and variable has its expression. */
  public boolean checkIfValid() {
    RuleCondition condition = getRuleCondition();
    return getName() != null && !getName().isBlank()
        && (condition == null || condition.getOrderedRuleConditionLines().stream().allMatch(l -> l.getLeftOperand() != null && l.getRightOperand() != null))
        && getOrderedRuleCommandDefinitions().stream().flatMap(c -> Arrays.stream(c.getRuleCommandParameters())).allMatch(p -> p.getExpression() != null)
        && getOrderedRuleVariables().stream().allMatch(v -> v.getExpression() != null);
  }

  public void saveValidationInfoNow() {
    List<RuleValidationInfo> infos = getArray(RuleValidationInfo.TYPE.get(), "Rule");
    RuleValidationInfo info = infos.isEmpty() ? new RuleValidationInfo(getBundle()) : infos.get(0);
    info.setRule(this);
    info.setValid(checkIfValid());
  }

  /** Computes and stores the validation info when the bundle commits, unless the rule is removed by then. */
  public void saveValidationInfoLater() {
    getBundle().addTransactionCallback(new TransactionCallback() {
      @Override
      public void beforeCommit(Bundle bundle) {
        if (bundle.loadBean(getID()) != null) {
          saveValidationInfoNow();
        }
      }
    });
  }
}
