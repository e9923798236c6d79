/*
 * Declares the lower-level controller operations that the export/import code and the version
 * number labels call. These cover queries over heads, versions and deployment tags; loading and
 * creating heads, versions and tags in a bundle the caller passes; building a rule's version
 * graph; and the entity types and link properties involved. Callers in this document pass either
 * their own bundle or an empty Optional where they have none.
 */
package com.elnovio.bizrules.management;

import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphBuilder;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleHead;
import entity.RuleVersion;

import gw.api.database.Query;
import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.management.FilterCriteria;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import typekey.RuleStatus;

/**
 * Internal (raw) versioning operations; no checks beyond the permission checks.
 */
public interface BizRulesVersionControllerInternal extends BizRulesVersionController {

    /**
     * The return type is narrowed, so internal callers reach the internal export/import operations
     * without a cast.
     */
    @Override
    BizRulesExportImportControllerInternal getExportImportController();

    Query<RuleVersion> createHeadVersionsQuery();

    <R extends Rule> Query<RuleVersion> createEvaluatedVersionsQuery(FilterCriteria<R> criteria);

    // isImporting null matches tags in any import state.
    Query<DeployedRuleTag> createDeployedRuleTagQuery(Collection<String> ruleIds, Boolean isImporting);

    RuleHead loadHeadByRuleId(Bundle bundle, String ruleId, boolean mustExist);

    RuleVersion loadVersionByKey(Bundle bundle, Key key);

    RuleHead createNewHead(Bundle bundle, Rule rule, boolean cloneRule);

    RuleHead createNewEmptyHead(Bundle bundle, String ruleId);

    DeployedRuleTag createDeploymentTag(Bundle bundle, RuleVersion deployingVersion, String deploymentId,
                                        int versionNumber, boolean isImporting);

    /**
     * Returns a builder rather than a graph. Callers pick a head with withHead and then build. The
     * import builds twice from one builder, once for the local head and once for the imported
     * version, to find their common ancestors. The export and import pass an empty Optional; the
     * number labels pass the version's own bundle.
     */
    RuleVersionGraphBuilder<Key> fetchVersionGraph(String ruleId, Optional<Bundle> optBundle);

    RuleVersion createNewVersionRaw(Bundle bundle, String ruleId, List<RuleVersion> parents,
                                    RuleVersion auditTrailParent, RuleStatus status, Rule rule, boolean cloneRule);

    void changeHeadVersionRaw(RuleHead head, RuleVersion newHeadVersion);

    Set<Key> getLastDeployedVersionKeys(RuleVersion version, Optional<Bundle> bundle, Predicate<Key> isDeployedPredicate);

    void refreshRuleAuditRecordRaw(Rule rule, boolean force);

    String getCurrentUserName();

    IEntityType getRuleHeadType();

    IEntityType getRuleVersionType();

    ILinkPropertyInfo getHeadVersionLinkInfo();

    ILinkPropertyInfo getDeployedVersionLinkInfo();

    ILinkPropertyInfo getRuleLinkInfo();
}
