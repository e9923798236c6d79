/*
 * Declares rule versioning: a RuleHead points at a rule's current head version, versions link to
 * the parents they were made from, and versions can be deployed under the configured deployment
 * id. The tests show the usual order: createNewRule gives a draft head, changeHeadVersionStatus
 * approves it, createNewDraft starts the next version from the head, and deploy records deployment
 * tags.
 */
package gw.bizrules.management;

import entity.Rule;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Optional;

import typekey.RuleStatus;

/**
 * Public API of rule versioning and deployment.
 */
public interface BizRulesVersionController {

    // Raw on purpose: the concrete rule type is chosen by the implementation.
    EntityTypeReference getRuleTypeReference();

    BizRulesExportImportController getExportImportController();

    boolean isDeploymentEnabled();

    Optional<String> getDeploymentId();

    String getSystemId();

    boolean isVersionDeployed(RuleVersion version);

    String getLabelForExistingVersion(RuleVersion version, boolean evaluatedFlagVisible);

    String getLabelForImportingVersion(RuleVersion version);

    String getLabelForImportEntry(RuleImportTaskEntry importEntry);

    String getVersionNumberLabel(RuleVersion version);

    String formatDeployedVersion(String deploymentId, int versionNumber);

    List<RuleVersion> getExistingHistory(RuleHead ruleHead);

    /**
     * The tests show the versions of a pending import, oldest first.
     */
    List<RuleVersion> getImportingHistory(RuleHead ruleHead);

    /**
     * The tests show null once the import that brought the version has been discarded.
     */
    RuleHead getRuleHead(RuleVersion version);

    RuleHead createNewRule(Bundle bundle);

    <R extends Rule> RuleHead createNewRule(Bundle bundle, EntityTypeReference<R> ruleTypeReference);

    RuleHead cloneRule(Bundle bundle, Rule rule);

    RuleVersion createNewDraft(RuleHead head, RuleVersion basedOnVersion);

    RuleVersion createNewDraft(RuleHead head, Rule basedOn);

    RuleVersion createNewDraft(RuleHead head, Rule basedOn, boolean cloneRule);

    RuleVersion changeHeadVersionStatus(RuleHead head, RuleStatus newStatus);

    RuleVersion deleteDraft(RuleHead head);

    RuleVersion resetHeadToLatestDeployedVersion(RuleHead head);

    void deploy(Bundle bundle, RuleVersion deployingVersion);

    void checkThatRuleTypeSupported(IEntityType type);
}
