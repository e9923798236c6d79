/*
 * Manages the versioning life cycle of business rules, where a head entity points at its current
 * head version and at its deployed version, and each version holds one rule and links to its
 * parent versions. Heads are created with a first draft, new drafts are derived from the head
 * version, status changes are applied in place or as new versions, drafts are dropped, and heads
 * can be reset to the latest deployed version. Deployment is handled through DeployedRuleTag
 * records. Reads combine a version graph built from stored rows and from the current bundle's
 * pending changes with a cache that maps each global rule id to a head key. Most mutations run
 * inside a RulePermission check, and every head move goes through changeHeadVersionRaw, which
 * refuses while an import is in progress. start validates configuration and the rule hierarchy,
 * and stop and invalidateCaches drop all cached lookups.
 */
package com.elnovio.bizrules.management;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.elnovio._generated.entity.RuleInternal;
import com.elnovio._generated.entity.RuleVersionInternal;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerImpl;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;
import com.elnovio.bizrules.management.queries.EvaluatedQueryFactory;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphBuilder;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.commons.system.database.QueryColumnBeanPath;
import com.elnovio.pl.system.bundle.BundleUtil;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.AbstractQuerySelectColumn;
import com.elnovio.pl.system.dependency.ImInUrData;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.server.InitTab;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.DeployedRuleTag;
import entity.KeyableBean;
import entity.Rule;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;
import entity.RuleVersionDependent;
import entity.RuleVersionParentEdge;

import gw.api.database.IQueryResult;
import gw.api.database.IQuerySelectColumn;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.QueryRow;
import gw.api.database.QuerySelectColumns;
import gw.api.database.Relop;
import gw.api.database.Table;
import gw.api.locale.DisplayKey;
import gw.api.system.server.ServerUtil;
import gw.api.util.TypeUtil;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.exception.GWConfigurationException;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;
import gw.transaction.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import typekey.RuleConditionType;
import typekey.RuleStatus;

/**
 * Defines methods for rule versioning.
 */
public abstract class AbstractBizRulesVersionController implements BizRulesVersionControllerInternal, ImInUrData {

    /**
     * Created by an overridable factory during field initialization, so an override runs before
     * any subclass constructor body and must not read subclass fields. Used by start to verify the
     * hierarchy and by cloneRuleInternal to assign fresh public ids.
     */
    private final RuleHierarchyHelper _hierarchyHelper = createHierarchyHelper();

    /**
     * Also built through an overridable factory during field initialization and given this
     * controller while it is still being constructed.
     */
    private final BizRulesExportImportControllerInternal _exportImportController = createExportImportController();

    /**
     * Produces version labels and the next deployed version number for a head. It keeps its own
     * caches, which invalidateCaches clears together with the head cache.
     */
    private final RuleVersionNumberProvider _versionNumberResolver = new RuleVersionNumberProvider(this);

    /**
     * Maps a global rule id to the key of its head. Optional.empty is cached too, so a miss is
     * remembered until the entry expires after the configured minutes without access, is evicted
     * beyond the configured size, or is invalidated. loadHeadByRuleId relies on that invalidation
     * to pick up heads created after a negative entry was stored.
     */
    private final LoadingCache<String, Optional<Key>> _ruleHeadKeyByIdCache = CacheBuilder.newBuilder()
            .maximumSize(BizRuleManagementInternalSettings.getRuleHeadCacheSize())
            .expireAfterAccess(BizRuleManagementInternalSettings.getRuleHeadCacheExpirationInMinutes(), TimeUnit.MINUTES)
            .build(new CacheLoader<String, Optional<Key>>() {
                @Override
                public Optional<Key> load(@Nonnull String ruleId) throws Exception {
                    // Selects only the ID column of the head whose global rule id matches, so no
                    // head bean is loaded just to fill the cache.
                    QueryRow row = Queries.createQuery(getRuleHeadType())
                            .compare(RuleHead.GLOBALRULEID_PROP.get(), Relop.Equals, ruleId)
                            .select(QuerySelectColumns.path(RuleHead.ID_PROP.get()))
                            .getAtMostOneRow();
                    // Column 0 is the single ID path selected above. No row becomes an empty
                    // Optional rather than null, because a Guava CacheLoader may not return null.
                    return row != null ? Optional.of(row.getColumn(0)) : Optional.empty();
                }
            });

// ---------------------------------------------------------------------------------------------------------------------
// Lifecycle.
// ---------------------------------------------------------------------------------------------------------------------

    public void start() throws Exception {
        // Configuration is checked before the hierarchy, so an invalid deployment setting stops
        // startup before any hierarchy work is done.
        validateDeploymentConfiguration();

        _hierarchyHelper.verifyHierarchy();
    }

    public void bulkLoadRuleHeadByIdCache() {
        // Only an explicit TRUE enables preloading. A null or false parameter leaves the cache to
        // fill lazily through the loader.
        if (!Boolean.TRUE.equals(BizRulesConfigParameters.BulkLoadRuleHeadByIdCacheEnabled.getValue())) {
            return;
        }
        //load all rule heads into the cache by rule id
        List<RuleHead> ruleHeads = Lists.newArrayList(Queries.createQuery(getRuleHeadType()).select());
        // Every head in the database is read in one query. If there are more heads than the
        // cache's maximum size, the earlier entries may be evicted again, and later lookups fall
        // back to the loader.
        for (RuleHead ruleHead : ruleHeads) {
            if (ruleHead != null) {
                // Writing a present key here replaces any negative entry that was cached for the
                // same rule id.
                _ruleHeadKeyByIdCache.put(ruleHead.getGlobalRuleID(), Optional.of(ruleHead.getID()));
            }
        }
    }

    /**
     * Four outcomes are possible. Deployment enabled in production or test mode with an id set
     * passes. Enabled there with a null or empty id throws. Enabled in any other server mode
     * throws whatever the id. Disabled with an id set only logs a warning and ignores the id. For
     * example, enabled in a development mode fails even when an id is given.
     */
    private void validateDeploymentConfiguration() {
        boolean isDeploymentIdSpecified =
                !Strings.isNullOrEmpty(BizRulesConfigParameters.BizRulesDeploymentId.getValue());

        if (BizRulesConfigParameters.BizRulesDeploymentEnabled.getValue()) {
            // deployment is only allowed in production mode or while running tests
            if (PLDependencies.getServerMode().isProduction() || isRunningTests()) {
                if (!isDeploymentIdSpecified) {
                    throw new GWConfigurationException(
                            BizRulesConfigParameters.BizRulesDeploymentId.getName()
                                    + " config parameter must be specified when "
                                    + BizRulesConfigParameters.BizRulesDeploymentEnabled.getName()
                                    + " is set to true");
                }
            } else {
                throw new GWConfigurationException(
                        BizRulesConfigParameters.BizRulesDeploymentEnabled.getName()
                                + " config parameter can only be set to 'true' when the server is running in 'production' mode");
            }
        } else if (isDeploymentIdSpecified &&
                BizRulesConfigParameters.BizRulesDeploymentId.getValue() != null) {
            // A warning rather than an error is used here, since getDeploymentId already returns
            // empty whenever deployment is disabled, whatever the id holds.
            BizRulesLoggerCategory.BIZRULES.warn(
                    "Ignore " + BizRulesConfigParameters.BizRulesDeploymentId.getName()
                            + " config parameter because "
                            + BizRulesConfigParameters.BizRulesDeploymentEnabled.getName()
                            + " is not set to 'true'.");
        }
    }

    /**
     * Kept as an overridable hook so tests can let deployment be enabled outside production mode.
     */
    @VisibleForTesting
    protected boolean isRunningTests() {
        return InitTab.isRunningTests();
    }

    @Override
    public final boolean isDeploymentEnabled() {
        // Tied to getDeploymentId, so the deployment-enabled flag and the presence of an id cannot
        // disagree for callers.
        return getDeploymentId().isPresent();
    }

    @Override
    public boolean isVersionDeployed(RuleVersion version) {
        // Only approved versions can count as deployed. A draft with tags still yields false.
        if (version.getStatus() == RuleStatus.TC_APPROVED) {
            Stream<DeployedRuleTag> tagStream = Arrays.stream(version.getDeploymentTags());
            if (isDeploymentEnabled()) {
                // With deployment enabled, a tag counts only if it has no import record, meaning
                // the version was deployed on this system rather than brought in by import.
                return tagStream.anyMatch(tag -> tag.getImportRecord() == null);
            } else {
                // Without deployment enabled, any tag that is not still importing counts,
                // including tags that arrived through an import.
                return tagStream.anyMatch(tag -> !tag.isImporting());
            }
        }
        return false;
    }

    @Override
    public Optional<String> getDeploymentId() {
        if (BizRulesConfigParameters.BizRulesDeploymentEnabled.getValue()) {
            // emptyToNull followed by requireNonNull makes an enabled flag with an empty or null
            // id throw NullPointerException. validateDeploymentConfiguration already rejects that
            // combination at start in production and test modes.
            String id = Objects.requireNonNull(
                    Strings.emptyToNull(BizRulesConfigParameters.BizRulesDeploymentId.getValue()));
            return Optional.of(id);
        }
        return Optional.empty();
    }

    @Override
    public final String getSystemId() {
        // Falls back to the server id when deployment is disabled. This value is stamped into the
        // rule and version audit records as the update or create system id.
        return getDeploymentId().orElseGet(ServerUtil::getServerId);
    }

    public void stop() throws Exception {
        // Because invalidateCaches ends by preloading, stop can also run the bulk head query when
        // preloading is enabled.
        invalidateCaches();
    }


    @VisibleForTesting
    public void invalidateCaches() {
        // The order matters: the local head cache, the provider caches and the shared rules cache
        // are all cleared before the bulk preload refills the head cache, so the preload is not
        // overwritten by a later clear.
        _ruleHeadKeyByIdCache.invalidateAll();
        _versionNumberResolver.invalidateCaches();
        BizRulesDependencies.getBizRulesCache().invalidateCache();
        bulkLoadRuleHeadByIdCache();
    }

// ---------------------------------------------------------------------------------------------------------------------
// Export/import.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public BizRulesExportImportControllerInternal getExportImportController() {
        return _exportImportController;
    }

// ---------------------------------------------------------------------------------------------------------------------
// BizRulesVersionControllerInternal methods.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public Query<RuleVersion> createHeadVersionsQuery() {
        // Limits the query to versions whose ID appears in the heads' head-version link, so the
        // result holds each head's current version and no older ones.
        Query<RuleVersion> query = Queries.createQuery(getRuleVersionType());
        query.subselect(
                RuleVersion.ID_PROP.get(),
                InOperation.CompareIn,
                getHeadVersionLinkInfo());
        return query;
    }

    @Override
    public <R extends Rule> Query<RuleVersion> createEvaluatedVersionsQuery(FilterCriteria<R> criteria) {
        // The query is built by a factory bound to this controller's rule type reference, so
        // subclasses with another rule type get matching queries.
        return EvaluatedQueryFactory.create(getRuleTypeReference()).createVersionQuery(criteria);
    }

    @Override
    public Query<DeployedRuleTag> createDeployedRuleTagQuery(Collection<String> ruleIds, Boolean isImporting) {
        Query<DeployedRuleTag> query = Queries.createQuery(DeployedRuleTag.TYPE.get());
        // A null isImporting applies no filter, which returns both importing and settled tags.
        // true or false restrict the result to that flag.
        if (isImporting != null) {
            query.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, isImporting);
        }
        query.compareIn(DeployedRuleTag.GLOBALRULEID_PROP.get(), ruleIds);
        return query;
    }

// ---------------------------------------------------------------------------------------------------------------------
// BizRulesVersionController methods; versioning and deploy stuff.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public String getLabelForExistingVersion(RuleVersion version, boolean evaluatedFlagVisible) {
        // Labels and numbers are all resolved by the version-number provider. This controller only
        // forwards to it.
        return _versionNumberResolver.getLabelForExistingVersion(version, evaluatedFlagVisible);
    }

    @Override
    public String getLabelForImportingVersion(RuleVersion version) {
        return _versionNumberResolver.getLabelForImportingVersion(version);
    }

    @Override
    public String getLabelForImportEntry(RuleImportTaskEntry importEntry) {
        return _versionNumberResolver.getLabelForImportEntry(importEntry);
    }

    @Override
    public String getVersionNumberLabel(RuleVersion version) {
        return _versionNumberResolver.getVersionNumberLabel(version);
    }

    @Override
    public String formatDeployedVersion(String deploymentId, int versionNumber) {
        return _versionNumberResolver.formatDeployedVersion(deploymentId, versionNumber);
    }

    @Override
    public List<RuleVersion> getExistingHistory(RuleHead ruleHead) {
        // A head whose import is still pending has no head version yet, so only its importing
        // history is available.
        RuleVersion headVersion = ruleHead.getHeadVersion();
        if (headVersion == null) {
            throw new IllegalArgumentException("The rule is pending import");
        }
        return getHistory(headVersion, false);
    }

    @Override
    public List<RuleVersion> getImportingHistory(RuleHead ruleHead) {
        // Import history starts from the version being imported, not from the head version, and
        // therefore includes tags that are still importing.
        RuleImportTaskEntry importEntry = ruleHead.getInProgressImportTaskEntry();
        if (importEntry == null) {
            throw new IllegalArgumentException("No import is in progress");
        }
        return getHistory(importEntry.getImportedVersion(), true);
    }

    /**
     * Builds the rule's graph from stored rows plus the current transaction bundle, with the given
     * version as head. It keeps the head and every tagged version met during traversal, appends
     * tagged versions that are unreachable from the head as orphans, then reverses the list.
     * Example: head H reaches tagged A and B, while tagged C is unreachable. Traversal collects H,
     * A, B in traverser order, the loop adds C, and the reversed result is C, B, A, H.
     */
    private List<RuleVersion> getHistory(RuleVersion headVersion, boolean importing) {
        // The current transaction's bundle is used both to add unsaved versions to the graph and
        // to load the returned versions, so pending edits appear in the history.
        Bundle bundle = Transaction.getCurrent();

        RuleVersionGraph<Key> versionGraph = fetchVersionGraph(headVersion.getGlobalRuleID(), Optional.of(bundle))
                .withHead(headVersion.getGlobalVersionID())
                .build();

        // For an import history all deployment tags are used, otherwise only the tags that are not being imported
        IQueryResult<?, QueryRow> deployedRuleTags = createDeployedRuleTagQuery(
                Collections.singleton(headVersion.getGlobalRuleID()), importing ? null : false)
                .withDistinct(true)
                .select(QuerySelectColumns.path(DeployedRuleTag.RULEVERSION_PROP.get()));
        // Each row holds one RuleVersion key. The distinct select keeps one entry per version even
        // when a version has several tags.
        Set<Key> deployedRuleVersions = StreamSupport.stream(deployedRuleTags.spliterator(), false)
                .map(row -> (Key) row.getColumn(0))
                .collect(Collectors.toSet());

        List<RuleVersion> history = new ArrayList<>();
        versionGraph.traverse(new RuleVersionGraphTraverser<Key>() {
            @Override
            protected NodeVisitResult visit(RuleVersionNode<Key> node) {
                Key versionKey = node.getData();
                // The head is kept even without a tag. Removing the key once it is added stops the
                // orphan loop below from adding the same version a second time.
                if (versionKey.equals(headVersion.getID()) || deployedRuleVersions.contains(versionKey)) {
                    deployedRuleVersions.remove(versionKey);
                    history.add(loadVersionByKey(bundle, versionKey));
                }
                return NodeVisitResult.CONTINUE;
            }
        });

        // Keys still left were tagged but never reached from the head through parent links.
        for (Key key : deployedRuleVersions) {
            // there is a tag but the version is an orphan
            RuleVersion version = loadVersionByKey(bundle, key);
            history.add(version);
            BizRulesLoggerCategory.BIZRULES.warn("Found an orphan deployed version: {}", version);
        }

        // Reversing flips the traversal order, and the list is wrapped so callers cannot change
        // it.
        Collections.reverse(history);
        return Collections.unmodifiableList(history);
    }

// ---------------------------------------------------------------------------------------------------------------------
// BizRulesVersionController methods. General stuff.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public RuleHead getRuleHead(RuleVersion version) {
        // Reads through the shared read-only bundle and does not require the head to exist, so a
        // version whose head was removed gives null.
        return loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), version.getGlobalRuleID(), false);
    }

    @Override
    public RuleHead loadHeadByRuleId(Bundle bundle, String ruleId, boolean mustExist) {
        // A null rule id is rejected up front, because a null cache key would fail inside Guava
        // anyway.
        Preconditions.checkNotNull(ruleId);
        RuleHead head = loadHeadByRuleIdInternal(bundle, ruleId);
        // A null result can come from a cached empty entry or from a cached key whose bean is gone
        // or now has a different rule id. Invalidating the entry and looking it up once more
        // forces a fresh database query for the id.
        if (head == null) {
            _ruleHeadKeyByIdCache.invalidate(ruleId);
            head = loadHeadByRuleIdInternal(bundle, ruleId);
        }
        // Only callers that require the head get an exception. Others receive null after the
        // retry.
        if (head == null && mustExist) {
            throw new IllegalStateException("Cannot find a head with RuleUUID = '" + ruleId + "'");
        }
        return head;
    }

    private RuleHead loadHeadByRuleIdInternal(Bundle bundle, String ruleId) {
        // getUnchecked runs the loader on a miss, and Guava wraps any loader exception in an
        // unchecked exception.
        Optional<Key> optKey = _ruleHeadKeyByIdCache.getUnchecked(ruleId);
        if (!optKey.isPresent()) {
            return null;
        }
        RuleHead head = (RuleHead) bundle.loadBean(optKey.get());
        // Checking the loaded head's rule id guards against a cached key that now points at
        // another head or at nothing.
        return (head != null && head.getGlobalRuleID().equals(ruleId)) ? head : null;
    }

    @Override
    public RuleVersion loadVersionByKey(Bundle bundle, Key key) {
        // A missing bean is reported as a bad argument instead of being returned as null, so
        // callers can use the result directly.
        RuleVersion version = (RuleVersion) bundle.loadBean(key);
        if (version == null) {
            throw new IllegalArgumentException("RuleVersion with key=" + key + " not found");
        }
        return version;
    }

// ---------------------------------------------------------------------------------------------------------------------
// Creation of entities: Rules, versions and heads.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public final RuleHead createNewRule(Bundle bundle) {
        // Uses this controller's own rule type reference as the default rule type.
        return createNewRule(bundle, getRuleTypeReference());
    }

    @Override
    public final <R extends Rule> RuleHead createNewRule(Bundle bundle, EntityTypeReference<R> ruleTypeReference) {
        // The EDIT check is made against the rule type, because no rule instance exists yet. The
        // fresh rule is passed on uncloned, since nothing else refers to it.
        return RulePermission.EDIT.withPermissionCheck(ruleTypeReference.get(), this, () -> {
            Rule rule = createOrphanRule(bundle, ruleTypeReference);
            return createNewHead(bundle, rule, false);
        });
    }

    @Override
    public RuleHead cloneRule(Bundle bundle, Rule rule) {
        // Passing true means the new head's first draft gets a deep copy of the rule, so the
        // source rule and its version stay untouched.
        return createNewHead(bundle, rule, true);
    }

    //distinguish between cloning and creating a new rule based on existing details
    @Override
    public RuleHead createNewHead(Bundle bundle, Rule rule, boolean cloneRule) {
        // A fresh head has no rule id and no head version, so its first version has no parents,
        // and createNewVersionAndUpdateHead gives the head that version's global version id as its
        // rule id.
        return RulePermission.EDIT.withPermissionCheck(rule, this, () -> {
            RuleHead head = newHeadInstance(bundle);
            createNewVersionAndUpdateHead(head, rule, RuleStatus.TC_DRAFT, cloneRule);
            return head;
        });
    }

    @Override
    public RuleHead createNewEmptyHead(Bundle bundle, String ruleId) {
        return RulePermission.EDIT.withPermissionCheck(() -> {
            // The head gets the given rule id but no version. getExistingHistory rejects such a
            // head until a head version is set.
            RuleHead head = newHeadInstance(bundle);
            head.setGlobalRuleID(ruleId);
            return head;
        });
    }

// ---------------------------------------------------------------------------------------------------------------------
// Versioning operations.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public RuleVersion createNewDraft(RuleHead head, RuleVersion basedOnVersion) {
        // Delegates with the rule of the given version, which the two-argument overload clones.
        return createNewDraft(head, basedOnVersion.getRule());
    }

    @Override
    public RuleVersion createNewDraft(RuleHead head, Rule basedOn) {
        return createNewDraft(head, basedOn, true);
    }

    @Override
    public RuleVersion createNewDraft(RuleHead head, Rule basedOn, boolean cloneRule) {
        return RulePermission.EDIT.withPermissionCheck(basedOn, this, () -> {
            // Only one editable version may sit at the head, so a second draft on top of an
            // editable one is refused.
            if (head.getHeadVersion().isEditable()) {
                throw new IllegalStateException(
                        "Cannot create a new version, because the latest version is already editable");
            }
            // The rule for the new draft must be assignable to the type of the current head rule,
            // so a head cannot switch to an unrelated rule type.
            checkType(basedOn.getIntrinsicType(), head.getHeadVersion().getRule().getIntrinsicType());
            return createNewVersionAndUpdateHead(head, basedOn, RuleStatus.TC_DRAFT, cloneRule);
        });
    }

    @Override
    public RuleVersion changeHeadVersionStatus(RuleHead head, RuleStatus newStatus) {
        // Moving to APPROVED needs APPROVE permission, and every other target status needs EDIT.
        // The check is made against the current head version.
        RulePermission permissionToCheck;
        if (newStatus == RuleStatus.TC_APPROVED) {
            permissionToCheck = RulePermission.APPROVE;
        } else {
            permissionToCheck = RulePermission.EDIT;
        }
        return permissionToCheck.withPermissionCheck(head.getHeadVersion(), this, () -> {
            RuleVersion version = head.getHeadVersion();
            // Asking for the status the head already has changes nothing and returns the head
            // version.
            if (version.getStatus().equals(newStatus)) {
                return version;
            }
            Rule rule = version.getRule();
            if (newStatus.equals(RuleStatus.TC_DRAFT)) {
                // Going back to draft always creates a new version holding a clone of the rule,
                // through createNewDraft, rather than reopening the current version.
                return createNewDraft(head, rule);
            } else {
                // Invalid rules cannot move to any non-draft status. Rules that are not available
                // to run always pass, see isValid.
                if (!isValid(version)) {
                    throw new UserDisplayableException(
                            DisplayKey.get("BizRules.Validation.CannotChangeStateDueToValidationError",
                            version.getRule().getName(),
                            _versionNumberResolver.getLabelForExistingVersion(version, false)));
                }
                // An editable version has its status changed in place and its create audit fields
                // restamped. A non-editable one gets a new child version that shares the same rule
                // uncloned and carries the new status. Example: a valid editable draft moved to
                // approved stays the same version.
                if (version.isEditable()) {
                    version.setStatus(newStatus);
                    fillRuleVersionAuditRecord(version);
                    return version;
                } else {
                    return createNewVersionAndUpdateHead(head, rule, newStatus, false);
                }
            }
        });
    }

    /**
     * Checks if the given version has a valid rule. Rules that are not available to run are treated as valid.
     *
     * @param version the rule version
     * @return true if the rule is valid
     */
    @VisibleForTesting
    public boolean isValid(RuleVersion version) {
        // Rules not available to run are not checked at all. For the rest, the result comes from
        // the rule's own validity check.
        return !version.getRule().isAvailableToRun()
                || InternalMethods.asRuleInternal(version.getRule()).checkIfValid();
    }

    @Override
    public RuleVersion deleteDraft(RuleHead head) {
        return RulePermission.EDIT.withPermissionCheck(head.getHeadVersion(), this, () -> {
            RuleVersion version = head.getHeadVersion();
            // Only an editable head version can be deleted, so approved or otherwise fixed
            // versions are never dropped here.
            if (!version.isEditable()) {
                throw new IllegalArgumentException("Cannot delete RuleVersion: " + version.getID() +
                        ", because it is immutable");
            }
            List<RuleVersion> parents = version.getParents();
            // The outcome depends on the parent count. With none, the draft was the rule's only
            // version and the whole head is removed, returning null. With one, the head moves back
            // to that parent, which is returned. With two or more, the draft is a merge and
            // deletion is refused with a user-facing error.
            switch (parents.size()) {
                case 0:
                    head.remove();
                    return null;
                case 1:
                    RuleVersion parent = Iterables.getOnlyElement(parents);
                    changeHeadVersionRaw(head, parent);
                    return parent;
                default:
                    throw new UserDisplayableException(
                            DisplayKey.get("BizRules.VersionController.MergeVersionCannotBeDeleted",
                                    version.getRule().getName()));
            }
        });
    }

    @Override
    public RuleVersion resetHeadToLatestDeployedVersion(RuleHead head) {
        return RulePermission.EDIT.withPermissionCheck(head.getHeadVersion(), this, () -> {
            // A rule with an import in progress is locked, and the exception reports the version
            // being imported.
            if (head.getInProgressImportTaskEntry() != null) {
                throw new RuleLockedForUpdateException(head.getInProgressImportTaskEntry().getImportedVersion());
            }

            // Only settled tags, those not importing, count as deployments for the reset.
            IQueryResult<DeployedRuleTag, QueryRow> deploymentTags = createDeployedRuleTagQuery(
                    Collections.singleton(head.getGlobalRuleID()), false)
                    .select(QuerySelectColumns.path(DeployedRuleTag.RULEVERSION_PROP.get()));
            Set<Key> deployedVersionKeys = StreamSupport.stream(deploymentTags.spliterator(), false)
                    .map(row -> (Key) row.getColumn(0))
                    .collect(Collectors.toSet());

            // check there is at least one deployment tag
            if (deployedVersionKeys.isEmpty()) {
                head.remove();
                return null;
            }

            // Searches from the current head for deployed versions, using the same transaction
            // bundle, so unsaved versions are part of the graph.
            Set<Key> latestDeployedVersionKeys = getLastDeployedVersionKeys(
                    head.getHeadVersion(), Optional.of(head.getBundle()), deployedVersionKeys::contains);

            // Zero matches means tags exist only on versions not reachable from the head. One
            // match moves the head there, unless the head itself is that version. Several matches,
            // for example a head merged from two deployed branches, cannot be reset to a single
            // version and give a user-facing error.
            switch (latestDeployedVersionKeys.size()) {
                case 0:
                    throw new IllegalStateException("Unexpected case: there is an orphan deployed version");
                case 1:
                    Key newHeadVersionKey = Iterables.getOnlyElement(latestDeployedVersionKeys);
                    if (newHeadVersionKey.equals(head.getHeadVersion().getID())) {
                        throw new IllegalStateException("The latest version is deployed");
                    }
                    RuleVersion newHeadVersion = loadVersionByKey(head.getBundle(), newHeadVersionKey);
                    changeHeadVersionRaw(head, newHeadVersion);
                    return newHeadVersion;
                default:
                    throw new UserDisplayableException(
                            DisplayKey.get("BizRules.VersionController.CannotDelete.MultiplePreviousVersions"));
            }
        });
    }

// ---------------------------------------------------------------------------------------------------------------------
// Deployment.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void deploy(Bundle bundle, RuleVersion deployingVersion) {
        // The checks run in a fixed order, and each one produces its own error. Deployment must be
        // enabled, the head must still exist, the version must not already be the deployed one, it
        // must be approved, it must be the current head, and a runnable rule must have passed
        // validation.
        RulePermission.DEPLOY.withPermissionCheck(deployingVersion, this, () -> {
            Optional<String> deploymentId = getDeploymentId();
            if (!deploymentId.isPresent()) {
                throw new IllegalStateException("Rule Deployment is not enabled on this system");
            }

            RuleHead ruleHead = loadHeadByRuleId(bundle, deployingVersion.getGlobalRuleID(), false);
            if (ruleHead == null) {
                throw new UserDisplayableException(
                        DisplayKey.get("BizRules.VersionController.RuleVersionDeleted",
                        deployingVersion.getRule().getName()));
            }

            // This comes before the approval check, so trying to deploy the same version again
            // gives the user-facing already-deployed message.
            if (deployingVersion.equals(ruleHead.getDeployedVersion())) {
                throw new UserDisplayableException(
                        DisplayKey.get("BizRules.VersionController.AlreadyDeployed",
                        ruleHead.getHeadVersion().getRule().getName()));
            }

            if (!deployingVersion.getStatus().equals(RuleStatus.TC_APPROVED)) {
                throw new IllegalArgumentException("This version is not approved and cannot be deployed");
            }

            if (!Objects.equals(ruleHead.getHeadVersion(), deployingVersion)) {
                throw new UserDisplayableException(
                        DisplayKey.get("BizRules.VersionController.NewerVersionAvailable",
                        ruleHead.getHeadVersion().getRule().getName()));
            }

            if (deployingVersion.getRule().isAvailableToRun()) {
                // The validity flag has three states. null means validation has not finished and
                // blocks with a pending message, false blocks with an error, and true allows
                // deployment.
                Boolean valid = deployingVersion.getRule().isValid();
                if (valid == null) {
                    throw new UserDisplayableException(
                            DisplayKey.get("BizRules.Validation.CannotDeployDueToValidationPending",
                            deployingVersion.getRule().getName(),
                            _versionNumberResolver.getLabelForExistingVersion(deployingVersion, false)));
                } else if (!valid) {
                    throw new UserDisplayableException(
                            DisplayKey.get("BizRules.Validation.CannotDeployDueToValidationError",
                            deployingVersion.getRule().getName(),
                            _versionNumberResolver.getLabelForExistingVersion(deployingVersion, false)));
                }
            }

            // The tag number comes from the provider before the tag is created. The new tag is
            // marked as not importing, and the head's deployed version is then set to this
            // version. The lambda returns null because there is no result.
            int nextVersionNumber = _versionNumberResolver.getNextDeployedVersionNumber(ruleHead);
            createDeploymentTag(bundle, deployingVersion, deploymentId.get(), nextVersionNumber, false);
            setDeployedVersion(ruleHead, deployingVersion);
            return null;
        });
    }

    @Override
    @VisibleForTesting
    public DeployedRuleTag createDeploymentTag(Bundle bundle,
                                               RuleVersion deployingVersion,
                                               String deploymentId,
                                               int versionNumber,
                                               boolean isImporting) {
        // The tag is created in the caller's bundle and copies the version's global rule id, so
        // createDeployedRuleTagQuery can find tags by rule id without a join.
        DeployedRuleTag deployedTag = new DeployedRuleTag(bundle);
        deployedTag.setGlobalRuleID(deployingVersion.getGlobalRuleID());
        deployedTag.setRuleVersion(deployingVersion);
        deployedTag.setDeploymentId(deploymentId);
        deployedTag.setVersionNumber(versionNumber);
        deployedTag.setDeployedByUserName(getCurrentUserName());
        // The deployment time comes from the platform system clock, and the user name comes from
        // the current user's credential.
        deployedTag.setDeployed(PLDependencies.getSystemClock().getDateTime());
        deployedTag.setImporting(isImporting);
        return deployedTag;
    }

// ---------------------------------------------------------------------------------------------------------------------
// Version graph.
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public RuleVersionGraphBuilder<Key> fetchVersionGraph(String ruleId, Optional<Bundle> optBundle) {
        // Outer-joining the parent-edge table yields one row per version and parent pair, and a
        // single row with a null parent for a root. Example: V2 merged from V1 and V0 gives two
        // rows, (V2, V1) and (V2, V0), while root V0 gives (V0, null).
        Query<?> versionQuery = Queries.createQuery(getRuleVersionType());
        versionQuery.compare(RuleVersion.GLOBALRULEID_PROP.get(), Relop.Equals, ruleId);
        // The cast is needed because outerJoin takes a link property, and the edge's owner link is
        // what ties edge rows back to their version.
        Table<?> parentTable = versionQuery.outerJoin((ILinkPropertyInfo) RuleVersionParentEdge.OWNER_PROP.get());
        IQueryResult<?, QueryRow> versions = versionQuery.select(
                QuerySelectColumns.path(RuleVersion.ID_PROP.get()),
                QuerySelectColumns.path(RuleVersion.PUBLICID_PROP.get()),
                getQuerySelectColumn(parentTable, RuleVersionParentEdge.PARENT_PROP.get()));

        // load stored (commit) versions from the DB
        Map<Key, String> keyToPublicId = new HashMap<>();
        ListMultimap<Key, Key> parentMap = ArrayListMultimap.create();
        // Columns are read by position: 0 is the version key, 1 its public id and 2 the parent
        // key, in the order of the select above.
        for (QueryRow row : versions) {
            Key key = row.getColumn(0);
            String id = row.getColumn(1);
            Key parentKey = row.getColumn(2);

            keyToPublicId.put(key, id);
            if (parentKey != null) {
                // A root's null parent is skipped, so the multimap holds only real parent links,
                // and repeated rows for one version simply add parents.
                parentMap.put(key, parentKey);
            }
        }

        RuleVersionGraphBuilder<Key> builder = RuleVersionGraphBuilder.create();
        for (Map.Entry<Key, String> e : keyToPublicId.entrySet()) {
            Key key = e.getKey();
            String id = e.getValue();

            // Parent keys are mapped to public ids through a lazy Guava view. A parent key missing
            // from this rule's versions makes requireNonNull throw when the builder reads the
            // list.
            List<String> parentIds = Lists.transform(parentMap.get(key),
                    parentKey -> Objects.requireNonNull(keyToPublicId.get(parentKey)));
            builder.addNode(id, key, parentIds);
        }

        // Without a bundle, only committed rows make up the graph.
        if (optBundle.isPresent()) {
            // Add inserted or updated rule versions from the bundle
            Bundle bundle = optBundle.get();
            Stream<KeyableBean> insertedOrUpdatedBeans = Stream.concat(
                    bundle.getInsertedBeans().stream(), bundle.getUpdatedBeans().stream());
            // Versions inserted or updated in the bundle that belong to this rule are added as
            // nodes with their own parents' global version ids, so drafts created in the current
            // transaction take part in the traversal.
            filterRuleVersions(insertedOrUpdatedBeans, ruleId).forEach(version ->
                    builder.addNode(version.getGlobalVersionID(), version.getID(),
                            Lists.transform(version.getParents(), RuleVersion::getGlobalVersionID)));
        }

        return builder;
    }

    private Stream<RuleVersion> filterRuleVersions(Stream<KeyableBean> stream, String ruleId) {
        IEntityType ruleVersionType = getRuleVersionType();
        // The type filter runs before the cast, so only beans of the configured version type, or
        // its subtypes, are cast to RuleVersion.
        return stream.filter(bean -> TypeUtil.isNominallyOrStructurallyAssignable(
                ruleVersionType, bean.getIntrinsicType()))
                .map(RuleVersion.class::cast)
                .filter(version -> version.getGlobalRuleID().equals(ruleId));
    }

    /**
     * A custom select column binds the property to the outer-joined parent-edge table. Without it,
     * the parent column would not come from the edge table.
     */
    private IQuerySelectColumn getQuerySelectColumn(Table<?> table, IEntityPropertyInfo propertyInfo) {
        return new AbstractQuerySelectColumn() {
            public QueryColumnBeanPath getQueryColumnBeanPath() {
                TableObject internalTableObject = InternalMethods.asTableInternal(table).getInternalTableObject();
                return new QueryColumnBeanPath(propertyInfo, internalTableObject);
            }
        };
    }

    @Override
    public void checkThatRuleTypeSupported(IEntityType type) {
        // Any type passed in must be assignable to the base Rule type.
        checkType(type, Rule.TYPE.get());
    }

    private void checkType(IEntityType actualType, IEntityType expectedType) {
        // Fails with a message naming both types when the actual type is neither nominally nor
        // structurally assignable to the expected type.
        if (!TypeUtil.isNominallyOrStructurallyAssignable(expectedType, actualType)) {
            throw new IllegalArgumentException(
                    expectedType.getName() + " is not assignable from " + actualType.getName());
        }
    }

// ---------------------------------------------------------------------------------------------------------------------
// Factories.
// ---------------------------------------------------------------------------------------------------------------------

    protected BizRulesExportImportControllerInternal createExportImportController() {
        // Called from a field initializer, so an override runs before the subclass's own fields
        // are set.
        return new BizRulesExportImportControllerImpl(this);
    }

// ---------------------------------------------------------------------------------------------------------------------
// Entity types.
// ---------------------------------------------------------------------------------------------------------------------

    @VisibleForTesting
    protected RuleHierarchyHelper createHierarchyHelper() {
        // Also called from a field initializer, so overrides, including test ones, must not depend
        // on subclass state.
        return new RuleHierarchyHelper();
    }

    @Override
    public IEntityType getRuleHeadType() {
        return RuleHead.TYPE.get();
    }

    @Override
    public IEntityType getRuleVersionType() {
        return RuleVersion.TYPE.get();
    }

    @Override
    public ILinkPropertyInfo getHeadVersionLinkInfo() {
        return (ILinkPropertyInfo) RuleHead.HEADVERSION_PROP.get();
    }

    @Override
    public ILinkPropertyInfo getDeployedVersionLinkInfo() {
        return (ILinkPropertyInfo) RuleHead.DEPLOYEDVERSION_PROP.get();
    }

    @Override
    public ILinkPropertyInfo getRuleLinkInfo() {
        return (ILinkPropertyInfo) RuleVersion.RULE_PROP.get();
    }

// ---------------------------------------------------------------------------------------------------------------------
// Other versions controller stuff in PL.
// ---------------------------------------------------------------------------------------------------------------------

    private void setRule(RuleVersion version, Rule rule) {
        // Writes go through the internal entity views, which expose setters for the rule link and
        // the head's version links.
        InternalMethods.asRuleVersionInternal(version).setRule(rule);
    }

    private void setHeadVersion(RuleHead head, RuleVersion version) {
        InternalMethods.asRuleHeadInternal(head).setHeadVersion(version);
    }

    private void setDeployedVersion(RuleHead head, RuleVersion version) {
        InternalMethods.asRuleHeadInternal(head).setDeployedVersion(version);
    }

    private RuleHead newHeadInstance(Bundle bundle) {
        // The head is created in the given bundle as the type reported by getRuleHeadType, which
        // subclasses may change.
        return (RuleHead) bundle.newBeanInstance(getRuleHeadType());
    }

    private RuleVersion createNewVersionAndUpdateHead(RuleHead head,
                                                      Rule rule,
                                                      RuleStatus status,
                                                      boolean cloneRule) {
        String ruleId = head.getGlobalRuleID();
        // The current head version, if there is one, is both the only parent and the audit trail
        // parent of the new version. A fresh head gives a parentless version.
        List<RuleVersion> parents = head.getHeadVersion() != null
                ? Collections.singletonList(head.getHeadVersion())
                : Collections.emptyList();
        RuleVersion newVersion = createNewVersionRaw(
                head.getBundle(), ruleId, parents, head.getHeadVersion(), status, rule, cloneRule);
        // The head is moved only after the version has been built, and a head locked by an import
        // throws at this step.
        changeHeadVersionRaw(head, newVersion);

        // A head with no rule id takes the new version's global version id as rule id, and the
        // version gets the same id, so the first version's id names the whole rule.
        if (ruleId == null) {
            String versionId = newVersion.getGlobalVersionID();
            newVersion.setGlobalRuleID(versionId);
            head.setGlobalRuleID(versionId);
        }

        return newVersion;
    }

    @Override
    public RuleVersion createNewVersionRaw(Bundle bundle, String ruleId,
                                           List<RuleVersion> parents,
                                           RuleVersion auditTrailParent,
                                           RuleStatus status,
                                           Rule rule,
                                           boolean cloneRule) {
        // A one-element array lets the lambda mark the audit trail parent as found, since captured
        // locals must be effectively final. A null auditTrailParent passes the check below unless
        // a matching null parent is met.
        RuleVersion[] auditTrailParents = {auditTrailParent};
        return RulePermission.EDIT.withPermissionCheck(rule, this, () -> {
            RuleVersion version = (RuleVersion) bundle.newBeanInstance(getRuleVersionType());
            version.setStatus(status);
            for (RuleVersion parent : parents) {
                // The match uses reference identity, not equals. Example: parents [P] with audit
                // trail parent P gives addParent(P, true) and clears the slot, while an audit
                // trail parent Q not in the list throws.
                boolean isAuditTrailParent = parent == auditTrailParents[0];
                if (isAuditTrailParent) {
                    auditTrailParents[0] = null; // mark the audit trail parent as found
                }
                version.addParent(parent, isAuditTrailParent);
            }
            // Sanity check that we have found the Audit Trail Parent.
            if (auditTrailParents[0] != null) {
                throw new IllegalArgumentException("Audit Trail Parent: " + auditTrailParents[0] +
                        " not found in " + parents);
            }
            // Cloning gives the version its own deep copy of the rule, and otherwise the given
            // rule instance is shared. The version takes the given rule id, and its create audit
            // fields are stamped.
            setRule(version, cloneRule ? cloneRuleInternal(bundle, rule) : rule);
            version.setGlobalRuleID(ruleId);
            fillRuleVersionAuditRecord(version);
            return version;
        });
    }

    @Override
    public void changeHeadVersionRaw(RuleHead head, RuleVersion newHeadVersion) {
        RulePermission.EDIT.withPermissionCheck(newHeadVersion, this, () -> {
            Preconditions.checkNotNull(newHeadVersion);
            // No head may move while an import of its rule is in progress, which covers every
            // versioning operation that reaches this method.
            if (head.getInProgressImportTaskEntry() != null) {
                throw new RuleLockedForUpdateException(head.getInProgressImportTaskEntry().getImportedVersion());
            }
            // Schedules saving the new head rule's validation info before the head link is
            // switched.
            InternalMethods.asRuleInternal(newHeadVersion.getRule()).saveValidationInfoLater();
            setHeadVersion(head, newHeadVersion);
            return null;
        });
    }


    @Override
    public Set<Key> getLastDeployedVersionKeys(RuleVersion version,
                                               Optional<Bundle> bundle,
                                               Predicate<Key> isDeployedPredicate) {
        // The graph is rooted at the given version and includes pending changes from the bundle
        // when one is supplied.
        RuleVersionGraph<Key> versionGraph = fetchVersionGraph(version.getGlobalRuleID(), bundle)
                .withHead(version.getGlobalVersionID())
                .build();

        ImmutableSet.Builder<Key> result = ImmutableSet.builder();
        versionGraph.traverse(new RuleVersionGraphTraverser<Key>() {
            @Override
            protected NodeVisitResult visit(RuleVersionNode<Key> node) {
                // A matched node answers SKIP_ANCESTORS and an unmatched one CONTINUE.
                // resetHeadToLatestDeployedVersion reads the size of the result to tell one latest
                // deployed version from several.
                if (isDeployedPredicate.test(node.getData())) {
                    result.add(node.getData());
                    return NodeVisitResult.SKIP_ANCESTORS;
                }
                return NodeVisitResult.CONTINUE;
            }
        });
        return result.build();
    }

    @VisibleForTesting
    public final <R extends Rule> R createOrphanRule(Bundle bundle, EntityTypeReference<R> ruleTypeRef) {
        // The unchecked cast relies on the bundle creating an instance of the exact type held by
        // the reference.
        R rule = (R) bundle.newBeanInstance(ruleTypeRef.get());
        // Every new rule starts with its own empty condition entity in the same bundle.
        rule.setRuleCondition(new RuleCondition(bundle));
        refreshRuleAuditRecordRaw(rule, true);      // newly created rules are treated as changed
        return rule;
    }

    private Rule cloneRuleInternal(Bundle bundle, Rule ruleToClone) {
        // Copies the rule's bean graph into the bundle, including entities of the
        // RuleVersionDependent type, so the copy does not share those children with the source.
        Rule ruleCopy = (Rule) BundleUtil.createNewBeanGraphIncludingTypes(
                ruleToClone, bundle, new IEntityType[]{RuleVersionDependent.TYPE.get()});
        // A copied always-true rule condition must not keep any condition lines.
        RuleCondition clonedRuleCondition = ruleCopy.getRuleCondition();
        if (clonedRuleCondition != null && clonedRuleCondition.getType() == RuleConditionType.TC_ALWAYSTRUE) {
            clonedRuleCondition.getOrderedRuleConditionLines().forEach(RuleConditionLine::removeAndCascade);
        }
        // The copy gets fresh public ids throughout its graph, so they do not clash with the
        // source rule's ids.
        _hierarchyHelper.assignPublicIdInDeep(ruleCopy);
        // Forcing the audit update stamps the copy as changed now by the current user and system.
        refreshRuleAuditRecordRaw(ruleCopy, true);
        return ruleCopy;
    }

    @Override
    public void refreshRuleAuditRecordRaw(Rule rule, boolean force) {
        RuleInternal ruleInternal = InternalMethods.asRuleInternal(rule);

        // Without force, each audit field is stamped only if it was not already changed in this
        // bundle, so a value set earlier in the transaction, for example by an import, survives.
        if (force || !ruleInternal.isFieldChanged(Rule.UPDATETIME_PROP.get())) {
            ruleInternal.setUpdateTime(PLDependencies.getSystemClock().getDateTime());
        }

        if (force || !ruleInternal.isFieldChanged(Rule.UPDATEUSERNAME_PROP.get())) {
            ruleInternal.setUpdateUserName(getCurrentUserName());
        }

        if (force || !ruleInternal.isFieldChanged(Rule.UPDATESYSTEMID_PROP.get())) {
            ruleInternal.setUpdateSystemId(getSystemId());
        }
    }

    private void fillRuleVersionAuditRecord(RuleVersion version) {
        RuleVersionInternal versionInternal = InternalMethods.asRuleVersionInternal(version);
        // Create audit fields are always overwritten, which is why changeHeadVersionStatus
        // restamps a version whose status changes in place.
        versionInternal.setCreateTime(PLDependencies.getSystemClock().getDateTime());
        versionInternal.setCreateUserName(getCurrentUserName());
        versionInternal.setCreateSystemId(getSystemId());
    }

    @Override
    public String getCurrentUserName() {
        // The user name comes from the credential of the current user in the platform's common
        // dependencies, and it is used both for tags and for audit fields.
        return PLDependencies.getCommonDependencies().getCurrentUser().getCredential().getUserName();
    }
}
