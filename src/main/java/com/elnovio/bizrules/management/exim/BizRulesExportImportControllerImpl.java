/*
 * Manages export and import of business rules for the rule type supplied by a version controller.
 * It builds queries over export and import tasks and their entries, wraps queries or version lists
 * into export requests, and starts imports from uploaded files under an import-permission check.
 * Each imported rule version is compared with the local head version through their best common
 * ancestors. The entry is then classified as new, already present, a fast-forward or a conflict.
 * While an entry is open it holds the rule head, and a draft head version is locked.
 * completeImport or discardImport releases the head. A conflict needs resolveImportConflict first,
 * because completeImport rejects an entry that has no new head version.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.io.ByteStreams;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.RulePermission;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphBuilder;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.commons.util.MutableReference;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.InsufficientPermissionException;
import com.elnovio.pl.system.security.PermCheck;
import com.elnovio.pl.web.controller.UserDisplayableException;
import com.elnovio.pl.web.util.WebFileUtil;

import entity.DeployedRuleTag;
import entity.RuleExportImportTask;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleHead;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;
import entity.User;

import gw.api.database.DBFunction;
import gw.api.database.IQueryResult;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.QueryRow;
import gw.api.database.QuerySelectColumns;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.tools.ProcessID;
import gw.api.web.WebFile;
import gw.bizrules.management.RuleExportRequest;
import gw.entity.IEntityType;
import gw.lang.Blob;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;
import gw.pl.util.Throw;
import gw.transaction.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.annotation.Nullable;

import typekey.Rule;
import typekey.RuleImportSide;
import typekey.RuleImportStatus;
import typekey.RuleStatus;

import static com.google.common.collect.Iterables.getOnlyElement;
import static com.elnovio.bizrules.system.internal.InternalMethods.asRuleInternal;
import static com.elnovio.bizrules.system.internal.InternalMethods.asRuleVersionInternal;
import static gw.api.database.QuerySelectColumns.path;
import static gw.bizrules.BizRulesLoggerCategory.BIZRULES_IMPORT;
import static java.util.Collections.singleton;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.StreamSupport.stream;

/**
 * Holds no state except the version controller, so every method works from entities and bundles
 * passed in or loaded through that controller.
 */
public class BizRulesExportImportControllerImpl implements BizRulesExportImportControllerInternal
{

  /**
   * Supplies the rule type, entity types, head and version loading, version graphs and raw head
   * and version changes; every overload without an explicit rule type uses its
   * getRuleTypeReference.
   */
  private final BizRulesVersionControllerInternal _versionController;

  public BizRulesExportImportControllerImpl(BizRulesVersionControllerInternal versionController) {
    _versionController = versionController;
  }

  @Override
  public BizRulesVersionControllerInternal getVersionController() {
    return _versionController;
  }

  @Override
  public Query<RuleExportTask> createExportTasksQuery()
  {
    final Query<RuleExportTask> query = createExportImportTaskQuery(RuleExportTask.TYPE);

    // Hide the export tasks where the user has no permission to view rules
    final Set<Rule> excluded = new HashSet<>();
    // Walks every Rule subtype: abstract ones are skipped, a concrete one with its own subtypes
    // throws, and a concrete leaf the user cannot view has its type key added to the exclusion
    // set.
    for (IEntityType subtype: entity.Rule.TYPE.get().getAllSubtypes()) {
      if (subtype.isAbstract()) {
        // abstract subtypes are skipped
      }
      else if (!subtype.getImmediateSubtypes().isEmpty()) {
        // A concrete subtype with further subtypes cannot be filtered by its own type key
        throw new IllegalStateException("Cannot filter query for concrete rule subtype - " + subtype.getDisplayName_Entity() +
          " because it has another level of concrete subtypes defined. " +
          subtype.getDisplayName_Entity() + " should be changed to an abstract subtype."
        );
      }
      else if (!RulePermission.VIEW.hasPermission(subtype, _versionController)) {
        excluded.add((Rule) subtype.getSubtypeTypeKey());
      }
    }
    // Tasks whose stored rule type is one of the excluded keys are filtered out, so only tasks for
    // viewable rule types remain.
    query.compareNotIn(RuleExportTask.RULETYPE_PROP.get(), excluded);

    return query;
  }

  @Override
  public Query<RuleExportTaskEntry> createExportTaskEntriesQuery(RuleExportTask exportTask)
  {
    final Query<RuleExportTaskEntry> query = Queries.createQuery(RuleExportTaskEntry.TYPE.get());
    // Matches on the task ID, so entries of every status are returned.
    query.compare(RuleExportTaskEntry.TASK_PROP.get(), Relop.Equals, exportTask.getID());
    return query;
  }

  @Override
  public Query<RuleImportTask> createImportTasksQuery()
  {
    // Unlike createExportTasksQuery, no view-permission filter is applied to import tasks.
    return createExportImportTaskQuery(RuleImportTask.TYPE);
  }

  @Override
  public Query<RuleImportTaskEntry> createImportTaskEntriesQuery(RuleImportTask importTask)
  {
    final Query<RuleImportTaskEntry> query = Queries.createQuery(RuleImportTaskEntry.TYPE.get());
    query.compare(RuleImportTaskEntry.TASK_PROP.get(), Relop.Equals, importTask.getID());
    return query;
  }

  @Override
  public boolean doesPendingImportExist()
  {
    return doesPendingImportExist(_versionController.getRuleTypeReference());
  }

  @Override
  public boolean doesPendingImportExist(EntityTypeReference<? extends entity.Rule> ruleTypeReference)
  {
    final Query<RuleImportTaskEntry> query = Queries.createQuery(RuleImportTaskEntry.TYPE.get());
    // An entry counts as pending when its status is outside the final-status typefilter. The join
    // limits the match to tasks tagged with the requested rule subtype key.
    query.compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys());
    query.join(RuleImportTaskEntry.TASK_PROP.get()).compare(
      RuleExportImportTask.RULETYPE_PROP.get(), Relop.Equals, getRuleSubtypeKey(ruleTypeReference));
    // True as soon as at least one matching pending entry exists, for any task of that rule type.
    return !query.select().isEmpty();
  }

  private <T extends RuleExportImportTask> Query<T> createExportImportTaskQuery(EntityTypeReference<T> entityTypeRef)
  {
    return Queries.createQuery(entityTypeRef.get());
  }

  private Rule getRuleSubtypeKey(EntityTypeReference<? extends entity.Rule> ruleTypeReference)
  {
    // The subtype key of a Rule entity type is cast to the Rule typekey that task rows store in
    // their rule type column.
    return (Rule) ruleTypeReference.get().getSubtypeTypeKey();
  }

  @Override
  public RuleExportRequest createExportAllRequest()
  {
    // Exports every head version of the controller's own rule type.
    return createExportRequest(_versionController.createHeadVersionsQuery());
  }

  @Override
  public RuleExportRequest createExportAllRequest(EntityTypeReference<? extends entity.Rule> ruleTypeReference)
  {
    return createExportRequest(ruleTypeReference, _versionController.createHeadVersionsQuery());
  }

  @Override
  public RuleExportRequest createExportRequest(Query<RuleVersion> query)
  {
    return createExportRequest(_versionController.getRuleTypeReference(), query);
  }

  @Override
  public RuleExportRequest createExportRequest(EntityTypeReference<? extends entity.Rule> ruleTypeReference, Query<RuleVersion> query)
  {
    // The request keeps this controller, the query and the rule type; the list-based variant below
    // does the same with an explicit version list.
    return new RuleExportUsingQueryRequest<>(this, query, ruleTypeReference);
  }

  @Override
  public RuleExportRequest createExportRequest(List<RuleVersion> versions)
  {
    return createExportRequest(_versionController.getRuleTypeReference(), versions);
  }

  @Override
  public RuleExportRequest createExportRequest(EntityTypeReference<? extends entity.Rule> ruleTypeReference, List<RuleVersion> versions)
  {
    return new RuleExportUsingListRequest<>(this, ruleTypeReference, versions);
  }

  @Override
  public RuleImportTask startSynchronousRulesImportFromStream(final String fileName, final InputStream inputStream) throws IOException {
    // Runs the import task synchronously. The method below starts it as a batch process instead.
    // Both share the permission, extension and read steps.
    return startRulesImportFromStream(fileName, inputStream, RuleExportImportTaskStarter::startSynchronousOperation);
  }

  @Override
  public RuleImportTask startRulesImportFromStream(final String fileName, final InputStream inputStream) throws IOException {
    return startRulesImportFromStream(fileName, inputStream, RuleExportImportTaskStarter::startBatchProcess);
  }

  private RuleImportTask startRulesImportFromStream(final String fileName, final InputStream inputStream, Function<RuleExportImportTaskStarter, RuleExportImportTask> taskCreator) throws IOException {
    // Check the import permission unless the current call is already permitted
    if (!PermCheck.isPermitted()) {
      final User user = PLDependencies.getCommonDependencies().getCurrentUser();
      // The ternary builds the exception only when there is no current user; with a user present,
      // null is passed.
      Throw.unless(user == null ? new InsufficientPermissionException(
        DisplayKey.get("Java.Permission.NoUserDefined"), RulePermission.IMPORT.getPermissionKey()) : null);
      if (!RulePermission.IMPORT.hasAnyPermission(getVersionController())) {
        throw new InsufficientPermissionException(RulePermission.IMPORT.getPermissionKey().getExceptionMessage());
      }
    }

    // Marks the following steps as permitted. The finally block clears the mark even when the
    // extension check or reading fails.
    PermCheck.set();
    try {
      // The extension is checked with a leading dot: "rules.gwrules" passes, while "rules.zip" or
      // a bare "gwrules" raises a user-displayable error.
      if (!fileName.endsWith("." + getRulesFileExtension())) {
        throw new UserDisplayableException(DisplayKey.get("BizRules.Import.UnexpectedFileNameExt", fileName, getRulesFileExtension()));
      }
      // The whole stream is read into memory before the task is created, so the task's blob holds
      // all of the data and the stream is no longer needed.
      final byte[] data = ByteStreams.toByteArray(inputStream);
      // taskCreator picks synchronous or batch start; its general task result is cast because the
      // starter always creates RuleImportTask instances.
      final RuleImportTask importTask = (RuleImportTask) taskCreator.apply(createImportTaskStarter(fileName, data));
      BIZRULES_IMPORT.info("Initiated rules import from file: {}, data size: {} bytes, task id: {}", fileName, data.length, importTask.getID());
      return importTask;
    }
    finally {
      PermCheck.clear();
    }
  }

  /**
   * Anonymous starter that fills a new import task with the file name and data bytes and tags it
   * with the controller's current rule subtype key.
   */
  private RuleExportImportTaskStarter<RuleImportTask> createImportTaskStarter(final String fileName, final byte[] data) {
    return new RuleExportImportTaskStarter<RuleImportTask>() {

      @Override
      protected void init(RuleImportTask task)
      {
        task.setSourceName(fileName);
        task.setData(new Blob(data));
      }

      @Override
      protected String getDisplayName(RuleImportTask task)
      {
        return DisplayKey.get("BizRules.Import");
      }

      @Override
      protected Rule getRuleSubtypeTypekey()
      {
        return getRuleSubtypeKey(_versionController.getRuleTypeReference());
      }

      @Override
      protected RuleImportTask newTaskInstance(Bundle bundle)
      {
        return new RuleImportTask(bundle);
      }

    };
  }

  @Override
  public RuleImportTask startRulesImportFromWebFile(WebFile webFile) throws IOException {
    // The stream is closed once the import has started; this is safe because
    // startRulesImportFromStream has already copied all the bytes.
    try (InputStream in = webFile.getInputStream()) {
      return startRulesImportFromStream(webFile.getName(), in);
    }
  }

  @Override
  public String getRulesFileExtension()
  {
    // Returned without a dot; startRulesImportFromStream prepends one when checking file names.
    return "gwrules";
  }

  /**
   * headVersionId is the head version ID the import was computed against, and baseVersionKeys are
   * the ancestors computed for it. Both are reused only while the local head still has that ID.
   * The entry's status, chosen side and new head are derived from how the imported version relates
   * to the current head.
   */
  @Override
  public RuleImportTaskEntry createRuleImportTaskEntry(
    Bundle bundle,
    RuleImportTask task,
    final String ruleId,
    final @Nullable String headVersionId,
    final Key importedRuleVersionKey,
    Set<Key> baseVersionKeys,
    boolean newDeployedRuleTags)
  {
    // A null head means the rule does not exist locally; such rules get status NEW below.
    final RuleHead head = _versionController.loadHeadByRuleId(bundle, ruleId, false);

    final RuleVersion importedVersion = _versionController.loadVersionByKey(bundle, importedRuleVersionKey);

    // Rejects an imported version that belongs to another rule ID before any comparison is made.
    checkThatVersionCorrespondsHead(importedVersion, ruleId);

    final RuleVersion currentHeadVersion = head != null ? head.getHeadVersion() : null;
    if (currentHeadVersion != null) {
      // When the IDs match, the caller's base keys are trusted; when the local head has moved,
      // they are replaced by freshly computed best common ancestors.
      if (!Objects.equals(currentHeadVersion.getGlobalVersionID(), headVersionId)) {
        // The current head version no longer matches the head version known to the import,
        // so the best common ancestors of the current and imported heads are computed here.
        baseVersionKeys = findBestCommonAncestors(ruleId, currentHeadVersion, importedVersion);
      }
      // A local head with no common ancestor at all means the histories are unrelated, and that
      // cannot be classified.
      if (baseVersionKeys.isEmpty()) {
        throw new IllegalStateException("Base version not found. Rule-id: " + ruleId
          + ", current Version-id: " + currentHeadVersion.getGlobalVersionID()
          + ", imported Version-id: " + importedVersion.getGlobalVersionID());
      }
    }
    else {
      // If there is no head for the rule, we do not bother to find the best common ancestors
      baseVersionKeys = Collections.emptySet();
    }

    final RuleImportTaskEntry entry = new RuleImportTaskEntry(bundle);
    entry.setTask(task);
    if (currentHeadVersion != null) {
      entry.setRuleName(currentHeadVersion.getRule().getName());
    }
    else {
      // Without a head version, the name of the imported rule is used
      entry.setRuleName(importedVersion.getRule().getName());
    }
    entry.setExistingVersion(currentHeadVersion);
    entry.setImportedVersion(importedVersion);

    RuleImportStatus status;
    RuleImportSide chosenSide;
    RuleVersion newHeadVersion;
    if (currentHeadVersion == null) {
      // The rule does not exist locally
      status = RuleImportStatus.TC_NEW;
      chosenSide = RuleImportSide.TC_IMPORTING;
      newHeadVersion = importedVersion;
    }
    else if (baseVersionKeys.contains(importedVersion.getID())) {
      // The imported version is already part of the local history => do not replace existing head version
      status = newDeployedRuleTags ? RuleImportStatus.TC_DEPLOYED : RuleImportStatus.TC_NOACTION;
      chosenSide = RuleImportSide.TC_EXISTING;
      newHeadVersion = currentHeadVersion;
    }
    else if (baseVersionKeys.contains(currentHeadVersion.getID())) {
      // The currentHeadVersion is an ancestor of the importedVersion
      status = RuleImportStatus.TC_NOCONFLICT;
      chosenSide = RuleImportSide.TC_IMPORTING;
      newHeadVersion = importedVersion;
    }
    else {
      // Both sides have changed => conflict
      status = RuleImportStatus.TC_CONFLICT;
      // A conflict has no side and no new head until resolveImportConflict sets them.
      chosenSide = null;
      newHeadVersion = null;
    }

    entry.setStatus(status);
    entry.setChosenSide(chosenSide);
    entry.setNewHeadVersion(newHeadVersion);

    // Only entries still awaiting completion reserve the head and schedule the imported rule's
    // validation info to be saved; final statuses leave the head untouched.
    if (!isFinalImportStatus(status)) {
      lockHeadForUpdate(bundle, ruleId, head, entry);
      asRuleInternal(entry.getImportedVersion().getRule()).saveValidationInfoLater();
    }

    return entry;
  }

  @Override
  public void ruleExported()
  {
    // NOOP
  }

  @Override
  public void ruleImported()
  {
    // NOOP
  }

  private void checkThatVersionCorrespondsHead(RuleVersion version, String expectedRuleId) {
    if (!Objects.equals(version.getGlobalRuleID(), expectedRuleId)) {
      throw new IllegalArgumentException("GlobalRuleId is invalid: "
        + version.getGlobalRuleID() + ", expected: " + expectedRuleId);
    }
  }

  @Override
  public Map<String, String> fetchRuleMetadataForExport(RuleExportTask task)
  {
    // One row per version listed in the task's export entries, giving its rule ID, public ID and
    // status.
    final IQueryResult<?, QueryRow> rows = createExportingVersionsQuery(task).select(
      path(RuleVersion.GLOBALRULEID_PROP.get()),
      path(RuleVersion.PUBLICID_PROP.get()),
      path(RuleVersion.STATUS_PROP.get())
    );

    final ImmutableMap.Builder<String, String> heads = ImmutableMap.builder();
    for (QueryRow row: rows) {
      final String ruleId = row.getColumn(0);
      final String headId = row.getColumn(1);
      final RuleStatus status = row.getColumn(2);
      // A single draft version aborts the whole export metadata build.
      if (status.equals(RuleStatus.TC_DRAFT)) {
        throw new IllegalStateException("Rule with id: " + headId + " is a draft and cannot be exported.");
      }
      // ImmutableMap.Builder rejects duplicate keys at build, so two exported versions of one rule
      // make the method throw.
      heads.put(ruleId, headId);
    }

    return heads.build();
  }

  @Override
  public Query<RuleVersion> createExportingVersionsQuery(RuleExportTask task) {
    // The subselect keeps versions whose ID appears in the rule version column of this task's
    // export entries.
    final Query<RuleVersion> query = Queries.createQuery(_versionController.getRuleVersionType());
    query.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, RuleExportTaskEntry.RULEVERSION_PROP.get())
      .compare(RuleExportTaskEntry.TASK_PROP.get(), Relop.Equals, task);
    return query;
  }

  @Override
  public Collection<LocalRuleMetadata> fetchRuleMetadata(final Set<String> ruleIds)
  {
    ImmutableList.Builder<LocalRuleMetadata> result = ImmutableList.builder();
    // We must generate the localRules in chunks so that the SQL query contains in clause smaller than the DB maximal limit
    for (final Collection<String> ruleIdChunk: partitionByMaxNumberOfBindVariables(ruleIds)) {
      // Tags are fetched per chunk and keyed by rule ID; a rule without tags gets an empty set
      // from the multimap.
      final SetMultimap<String, String> deployedRuleTags = fetchDeployedRuleTags(ruleIdChunk);
      // Reads one row per existing head: rule ID, head version public ID through the head link,
      // head version key, and the key of the entry currently holding the head.
      final IQueryResult<?, QueryRow> rows = Queries.createQuery(_versionController.getRuleHeadType())
        .compareIn(RuleHead.GLOBALRULEID_PROP.get(), ruleIdChunk)
        .select(
          path(RuleHead.GLOBALRULEID_PROP.get()),
          path(ImmutableList.of(_versionController.getHeadVersionLinkInfo(), RuleVersion.PUBLICID_PROP.get())),
          path(_versionController.getHeadVersionLinkInfo()),
          path(RuleHead.INPROGRESSIMPORTTASKENTRY_PROP.get())
        );
      for (QueryRow row: rows) {
        final String ruleId = row.getColumn(0);
        final String headId = row.getColumn(1);
        final Key headVersionKey = row.getColumn(2);
        // Null when no import entry currently holds this head.
        final Key inProgressImportTaskEntry = row.getColumn(3);
        // Requested IDs without a local head produce no metadata, so the result can be shorter
        // than ruleIds.
        result.add(new LocalRuleMetadata(ruleId, headId, deployedRuleTags.get(ruleId), headVersionKey, inProgressImportTaskEntry));
      }
    }
    return result.build();
  }

  private SetMultimap<String, String> fetchDeployedRuleTags(Collection<String> ruleIds)
  {
    final IQueryResult<?, QueryRow> rows = _versionController.createDeployedRuleTagQuery(ruleIds, false)
      .select(
        path(DeployedRuleTag.GLOBALRULEID_PROP.get()),
        path(DeployedRuleTag.PUBLICID_PROP.get()));
    // HashMultimap keeps one copy of a repeated rule ID and tag ID pair.
    final SetMultimap<String, String> result = HashMultimap.create();
    for (QueryRow row: rows) {
      final String ruleId = row.getColumn(0);
      final String tagId = row.getColumn(1);
      result.put(ruleId, tagId);
    }
    return result;
  }

  /**
   * One fetched graph builder is built twice, once headed at each version, and the data of the
   * best common ancestor nodes, which are version keys, is returned.
   */
  private Set<Key> findBestCommonAncestors(String ruleId, RuleVersion v1, RuleVersion v2) {
    final RuleVersionGraphBuilder<Key> graphBuilder = _versionController.fetchVersionGraph(ruleId, Optional.empty());
    final RuleVersionGraph<Key> currentHead = graphBuilder.withHead(v1.getGlobalVersionID()).build();
    final RuleVersionGraph<Key> importedHead = graphBuilder.withHead(v2.getGlobalVersionID()).build();

    return FluentIterable.from(currentHead.findBestCommonAncestorsWith(importedHead))
      .transform(RuleVersionNode::getData)
      .toSet();
  }

  /**
   * For a new rule, an empty head is created so the entry still has a head to hold; discardImport
   * deletes it again if no version was added.
   */
  private void lockHeadForUpdate(Bundle bundle, String ruleId, RuleHead head, RuleImportTaskEntry entry)
  {
    if (head == null) {
      head = _versionController.createNewEmptyHead(bundle, ruleId);
    }

    // A head can be held by only one import entry at a time.
    if (head.getInProgressImportTaskEntry() != null) {
      throw new IllegalStateException("Unexpected case: RuleHead = " + head + " already has an import in progress");
    }

    head.setInProgressImportTaskEntry(entry);

    final RuleVersion headVersion = head.getHeadVersion();
    if (headVersion != null) {
      // Only a draft head version is locked; resolveImportConflict later requires a draft existing
      // version to be locked.
      if (headVersion.getStatus().equals(RuleStatus.TC_DRAFT)) {
        asRuleVersionInternal(headVersion).setLocked(true);
      }
    }
  }

  /**
   * Names the task kind in the cancellation error; only export and import tasks are accepted.
   */
  private String getTaskDisplayName(RuleExportImportTask task) {
    if (task instanceof RuleExportTask) {
      return DisplayKey.get("BizRules.Export");
    }
    else if (task instanceof RuleImportTask) {
      return DisplayKey.get("BizRules.Import");
    }
    throw new UnsupportedOperationException("Unexpected task: " + task);
  }

  @Override
  public void requestExportImportTaskTermination(RuleExportImportTask task)
  {
    // Carries the process ID out of the lambda so the batch termination request runs after the
    // transaction.
    MutableReference<ProcessID> processId = new MutableReference<>();
    // The termination timestamp is committed in its own bundle; a task whose batch process has
    // already completed cannot be cancelled.
    Transaction.runWithNewBundle(bundle -> {
        final RuleExportImportTask taskInBundle = bundle.add(task);
        if (taskInBundle.getBatchProcessCompleted() != null) {
          throw new UserDisplayableException(DisplayKey.get("BizRules.ExportImport.CannotCancel.AlreadyCompleted", getTaskDisplayName(taskInBundle)));
        }
        taskInBundle.setTerminationRequested(PLDependencies.getSystemClock().getDateTime());
        processId.set(taskInBundle.getProcessID());
    });
    // Refreshes the caller's copy of the task so it reflects the committed termination request.
    task.refresh();
    // Only a task linked to a process ID gets a batch termination request; the timestamp is set
    // either way.
    if (processId.get() != null) {
      // The task has a batch process => request its termination as well
      PLDependencies.getBatchProcessManager().requestTermination(processId.get());
    }
  }

  @Override
  public void sendExportedRulesToWebClient(final RuleExportTask task) throws IOException
  {
    // The blob's length is passed as the content length of the download.
    final Blob blob = task.getData();
    try (InputStream in = blob.toInputStream()) {
      copyStreamToWebClient("application/octet-stream", task.getTargetName(), in, blob.length());
    }
  }

  @VisibleForTesting
  protected void copyStreamToWebClient(String contentType, String fileName, InputStream in, int length) throws IOException {
    // Fails before copying when there is no current HTTP response; the method is protected and
    // marked for testing so that tests can replace the copy.
    if (PLDependencies.getWebController().getResponse() == null) {
      throw new IllegalStateException("No current HTTP response");
    }
    // Copy the data to the HTTP response
    WebFileUtil.copyStreamToClient(contentType,
      fileName,
      in,
      length);
  }

  @Override
  public void completeImport(RuleImportTaskEntry importTaskEntry)
  {
    // Runs inside an import-permission check on the imported version, so all steps below need that
    // permission.
    RulePermission.IMPORT.withPermissionCheck(importTaskEntry.getImportedVersion(), _versionController, () -> {
        final RuleHead head = importTaskEntry.getHead();

        // A released head or a final status means the entry was already completed or discarded.
        if (head == null || isFinalImportStatus(importTaskEntry.getStatus())) {
          throw new IllegalArgumentException("The import entry was already completed or discarded");
        }

        final RuleVersion newHeadVersion = importTaskEntry.getNewHeadVersion();
        // A CONFLICT entry has no new head until resolveImportConflict runs, so it is rejected
        // here.
        if (newHeadVersion == null) {
          throw new IllegalArgumentException("The import entry must be resolved first");
        }

        final RuleVersion currentVersion = head.getHeadVersion();
        // The head must still point at the version recorded at entry creation (null for a new
        // rule); otherwise the entry's classification is out of date.
        if (!Objects.equals(currentVersion, importTaskEntry.getExistingVersion())) {
          throw new IllegalStateException("The rule head was updated after the import entry was created");
        }

        // Check that new deployed rule tags do not introduce any conflict
        checkThatNoDuplicatedDeployedRuleTags(newHeadVersion.getRule().getName(), head.getGlobalRuleID());

        // Import completed => remove the bidirectional link
        head.setInProgressImportTaskEntry(null);

        // Change the head-version and unlock the version
        _versionController.changeHeadVersionRaw(head, newHeadVersion);
        // Unlocks the new head version, which may be a draft locked during import, so that it can
        // be edited again.
        asRuleVersionInternal(newHeadVersion).setLocked(false);

        final RuleImportStatus newStatus;
        final RuleImportStatus curStatus = importTaskEntry.getStatus();
        // Maps each open status to its completed status: NEW to IMPORTEDNEW, NOCONFLICT to
        // IMPORTED, DEPLOYED to IMPORTEDDEPLOYED, EDITEDRESOLVEDCONFLICT to
        // IMPORTEDEDITEDCONFLICT. RESOLVEDCONFLICT depends on the chosen side.
        if (curStatus.equals(RuleImportStatus.TC_NEW)) {
          newStatus = RuleImportStatus.TC_IMPORTEDNEW;
        }
        else if (curStatus.equals(RuleImportStatus.TC_NOCONFLICT)) {
          newStatus = RuleImportStatus.TC_IMPORTED;
        }
        else if (curStatus.equals(RuleImportStatus.TC_DEPLOYED)) {
          newStatus = RuleImportStatus.TC_IMPORTEDDEPLOYED;
        }
        else if (curStatus.equals(RuleImportStatus.TC_RESOLVEDCONFLICT)) {
          // For example, a resolved conflict that kept the local side becomes EXISTINGCONFLICT,
          // and one that took the imported side becomes IMPORTEDCONFLICT.
          if (importTaskEntry.getChosenSide().equals(RuleImportSide.TC_EXISTING)) {
            newStatus = RuleImportStatus.TC_EXISTINGCONFLICT;
          }
          else if (importTaskEntry.getChosenSide().equals(RuleImportSide.TC_IMPORTING)) {
            newStatus = RuleImportStatus.TC_IMPORTEDCONFLICT;
          }
          else {
            throw new IllegalStateException("Unexpected status: " + curStatus + " with conflict still not resolved.");
          }
        }
        else if (curStatus.equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT)) {
          newStatus = RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT;
        }
        else {
          throw new IllegalStateException("Unexpected status: " + curStatus);
        }

        importTaskEntry.setStatus(newStatus);

        // Adds the rule's global ID to the callback obtained for the entry's bundle.
        ImportCompletionTransactionCallback.getOrCreate(importTaskEntry.getBundle(), this).addGlobalRuleId(head.getGlobalRuleID());

        // The check wrapper expects a result, so null is returned.
        return null;
    });
  }

  @Override
  public void discardImport(RuleImportTaskEntry importTaskEntry)
  {
    // Also guarded by the import permission on the imported version.
    RulePermission.IMPORT.withPermissionCheck(importTaskEntry.getImportedVersion(), _versionController, () -> {
        if (isFinalImportStatus(importTaskEntry.getStatus())) {
          throw new IllegalArgumentException("The import entry was already completed or discarded");
        }

        final RuleHead head = importTaskEntry.getHead();
        if (head != null) {
          // A head without a version is the placeholder created by lockHeadForUpdate for a new
          // rule, so it is deleted rather than released.
          if (head.getHeadVersion() == null) {
            // The head has no version => remove the empty head
            importTaskEntry.getBundle().delete(head);
          }
          else {
            // Releases the head so another import entry can take it.
            head.setInProgressImportTaskEntry(null);
            // Unlock the head version to allow making edits to it
            asRuleVersionInternal(head.getHeadVersion()).setLocked(false);
          }
        }

        // Clears side and new head so the discarded entry carries no resolution.
        importTaskEntry.setStatus(RuleImportStatus.TC_DISCARDED);
        importTaskEntry.setChosenSide(null);
        importTaskEntry.setNewHeadVersion(null);
        return null;
    });
  }

  @Override
  public void checkThatNoDuplicatedDeployedRuleTags(String ruleName, String ruleId) {
    // Queries this rule's deployed tags, grouped by the selected deployment ID and version number,
    // and keeps groups with more than one tag.
    final IQueryResult<?, QueryRow> duplicatedTags = _versionController
      .createDeployedRuleTagQuery(singleton(ruleId), null)
      .having()
      .compare(DBFunction.Count(DeployedRuleTag.ID_PROP.get()), Relop.GreaterThan, 1)
      .select(
        path(DeployedRuleTag.DEPLOYMENTID_PROP.get()),
        path(DeployedRuleTag.VERSIONNUMBER_PROP.get()));

    // Each duplicated group is formatted by the version controller and joined with ", "; any
    // result aborts the import with a user-displayable message.
    final String tags = stream(duplicatedTags.spliterator(), false)
      .map(row -> _versionController.formatDeployedVersion(row.getColumn(0), row.getColumn(1)))
      .collect(joining(", "));
    if (!tags.isEmpty()) {
      throw new UserDisplayableException(DisplayKey.get("BizRules.Import.DuplicatedDeployedRuleTags", ruleName, tags));
    }
  }

  private boolean isFinalImportStatus(RuleImportStatus status) {
    // Final statuses are those in the final-status typefilter; every completion, discard and
    // resolve path checks this first.
    return RuleImportStatus.TF_FINALSTATUS.getTypeKeys().contains(status);
  }

  @Override
  public void resolveImportConflict(
    RuleImportTaskEntry importTaskEntry,
    RuleImportSide chosenConflictSide,
    boolean createDraft)
  {
    // Both CONFLICT and an already resolved conflict can be resolved again. An edited resolution
    // is final or rejected by the second check.
    if (isFinalImportStatus(importTaskEntry.getStatus())) {
      throw new IllegalArgumentException("The import entry was already completed or discarded");
    }

    if (!importTaskEntry.getStatus().equals(RuleImportStatus.TC_CONFLICT) &&
        !importTaskEntry.getStatus().equals(RuleImportStatus.TC_RESOLVEDCONFLICT)) {
        throw new IllegalArgumentException("The import has no conflict and can be imported only as-is");
    }
    final Bundle bundle = importTaskEntry.getBundle();

    // We cannot use the head version directly, as we may edit it and create the newer version
    final RuleVersion existingVersion = importTaskEntry.getExistingVersion();
    final RuleVersion importedVersion = importTaskEntry.getImportedVersion();

    // A draft existing version must still carry the lock set by lockHeadForUpdate.
    if (existingVersion.getStatus().equals(RuleStatus.TC_DRAFT) && !asRuleVersionInternal(existingVersion).isLocked()) {
      throw new IllegalStateException("The existing version is a draft, but it is not locked: " + existingVersion.getGlobalVersionID());
    }

    // The src version represents the version with the content of the new version.
    final RuleVersion srcVersion = getSourceVersion(existingVersion, importedVersion, chosenConflictSide);

    // The parents for the new versions
    final List<RuleVersion> newParents = getNewVersionParents(existingVersion, importedVersion);

    // Assert that the newParents are not draft versions
    for (final RuleVersion newParent: newParents) {
      if (newParent.getStatus().equals(RuleStatus.TC_DRAFT)) {
        throw new AssertionError("Unexpected case: the parent version is not a draft: " + newParent);
      }
    }

    RuleVersion newHeadVersion = null;
    if (!createDraft && newParents.size() == 1 && newParents.get(0).equals(srcVersion)) {
      // The new validated version is the same as the only parent
      if (!existingVersion.getStatus().equals(RuleStatus.TC_DRAFT)) {
        // The function getNewVersionParents cannot produce such case at the moment
        throw new AssertionError("Unexpected case: the existing version is not a draft: " + existingVersion);
      }

      if (chosenConflictSide != RuleImportSide.TC_IMPORTING) {
        // The function getNewVersionParents cannot produce such case at the moment
        throw new AssertionError("Unexpected case: the chosenConflictSide is " + chosenConflictSide);
      }

      // The parent becomes the new head version
      newHeadVersion = newParents.get(0);
    }

    // Otherwise a new version is created with the source's status and content; a draft source is
    // cloned.
    if (newHeadVersion == null) {
      final RuleStatus newStatus = srcVersion.getStatus();
      final boolean cloneRule = newStatus.equals(RuleStatus.TC_DRAFT);
      final RuleVersion auditParent;
      // Audit parent: the single parent when there is one; with two parents, the source version,
      // or none when a draft is cloned. For example, non-draft E and chosen IMPORTING give parents
      // [E, I] and audit parent I.
      if (newParents.size() == 1) {
        auditParent = getOnlyElement(newParents);
      }
      else {
        auditParent = cloneRule ? null : srcVersion;
      }
      newHeadVersion = _versionController.createNewVersionRaw(bundle,
        existingVersion.getGlobalRuleID(),
        newParents, auditParent, newStatus,
        srcVersion.getRule(),
        cloneRule);
      // When editing was requested and the new version is not a draft, a draft child is added on
      // top for validation and becomes the new head.
      if (createDraft && newStatus != RuleStatus.TC_DRAFT) {
        // We need to create a draft version for validation
        newHeadVersion = _versionController.createNewVersionRaw(bundle,
          newHeadVersion.getGlobalRuleID(),
          Collections.singletonList(newHeadVersion), newHeadVersion,
          RuleStatus.TC_DRAFT, newHeadVersion.getRule(),
          true
        );
      }
    }

    // The new head and side are stored; completeImport later turns EDITEDRESOLVEDCONFLICT and
    // RESOLVEDCONFLICT into their completed statuses.
    importTaskEntry.setNewHeadVersion(newHeadVersion);
    importTaskEntry.setChosenSide(chosenConflictSide);
    if (createDraft) {
      importTaskEntry.setStatus(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT);
    }
    else {
      importTaskEntry.setStatus(RuleImportStatus.TC_RESOLVEDCONFLICT);
    }
  }

  private List<RuleVersion> getNewVersionParents(RuleVersion existingVersion, RuleVersion importedVersion)
  {
    // A non-draft existing version becomes a parent itself
    if (!existingVersion.getStatus().equals(RuleStatus.TC_DRAFT)) {
      return ImmutableList.of(existingVersion, importedVersion);
    }
    else {
      // A draft existing version is not used as a parent; its own parents are used instead,
      // skipping those already in the imported version's history. For example, draft D with
      // parents P1 (in the imported history) and P2 (not in it) gives [P2, I].
      final ImmutableList.Builder<RuleVersion> parents = ImmutableList.builder();
      // Build the version graph of the imported version to skip draft parents already contained in it
      final RuleVersionGraph<Key> importedVersionGraph = _versionController
        .fetchVersionGraph(existingVersion.getGlobalRuleID(), Optional.empty())
        .withHead(importedVersion.getGlobalVersionID())
        .build();
      existingVersion.getParents().stream()
          .filter((p) -> !importedVersionGraph.hasVersionWithId(p.getGlobalVersionID()))
          .forEach(parents::add);
      // The imported version is always the last parent.
      parents.add(importedVersion);
      return parents.build();
    }
  }

  private RuleVersion getSourceVersion(
    final RuleVersion existingVersion,
    final RuleVersion importedVersion,
    RuleImportSide chosenConflictSide)
  {
    // Null is rejected explicitly, and any side other than EXISTING or IMPORTING is unsupported.
    if (chosenConflictSide == null) {
      throw new IllegalArgumentException("The chosenConflictSide argument must not be null");
    }

    if (chosenConflictSide.equals(RuleImportSide.TC_EXISTING)) {
      return existingVersion;
    }
    else if (chosenConflictSide.equals(RuleImportSide.TC_IMPORTING)) {
      return importedVersion;
    }
    else {
      throw new UnsupportedOperationException("Unsupported: " + chosenConflictSide);
    }
  }

  @Override
  public Set<String> getImportingDeploymentIds(RuleImportTask task)
  {
    final Query<DeployedRuleTag> importingDeploymentTags = Queries.createQuery(DeployedRuleTag.TYPE.get());
    // Starts from deployed tags flagged as importing.
    importingDeploymentTags.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, true);
    // Find all rule-ids imported in this task
    importingDeploymentTags.subselect(
      DeployedRuleTag.GLOBALRULEID_PROP.get(),
      InOperation.CompareIn,
      RuleHead.GLOBALRULEID_PROP.get())
      .join(RuleHead.INPROGRESSIMPORTTASKENTRY_PROP.get())
      .compare(RuleImportTaskEntry.TASK_PROP.get(), Relop.Equals, task);
    // A deploymentId may exist in both importing and non-importing tags;
    // the NOT IN clause excludes such deploymentIds
    importingDeploymentTags.subselect(
      DeployedRuleTag.DEPLOYMENTID_PROP.get(),
      InOperation.CompareNotIn,
      DeployedRuleTag.DEPLOYMENTID_PROP.get())
      .compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);
    // Distinct rows plus a TreeSet give each deployment ID once, in sorted order. For example,
    // deployment A with only importing tags is returned, while B, which also has a non-importing
    // tag, is not.
    importingDeploymentTags.withDistinct(true);
    final IQueryResult<?, QueryRow> rows = importingDeploymentTags
      .select(QuerySelectColumns.path(DeployedRuleTag.DEPLOYMENTID_PROP.get()));
    return stream(rows.spliterator(), false).map(row -> (String) row.getColumn(0)).collect(toCollection(TreeSet::new));
  }

  static <T> Iterable<? extends Collection<T>> partitionByMaxNumberOfBindVariables(Collection<T> values) {
    // Reads the database's bind-variable limit from the current query support.
    final int maxBindVars = DatabaseDependencies.getDatabase().getDBSupport().getQuerySupport().getMaxNumberOfBindVariables();
    return partitionByMaxNumberOfBindVariables(values, maxBindVars);
  }

  @VisibleForTesting
  public static <T> Iterable<? extends Collection<T>> partitionByMaxNumberOfBindVariables(Collection<T> values, int maxBindVars) {
    // The comparison is strict. With a limit of 1000, 999 values are returned as the same single
    // collection, while 1000 values go through Iterables.partition as one list of 1000. 2500
    // values give lists of 1000, 1000 and 500. A limit of zero or less always reaches
    // Iterables.partition, which throws for such sizes.
    if (values.size() < maxBindVars) {
      // If we use less bind variables than the maxBindVars, no computation is required
      return Collections.singleton(values);
    } else {
      return Iterables.partition(values, maxBindVars);
    }
  }

}
