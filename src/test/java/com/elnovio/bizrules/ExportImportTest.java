/*
 * Exercises export and import end to end through the controller and RuleExportImportPageHelper.
 * Tests build rules and versions in the in-memory database and export them to bytes. They often
 * call newSystem to start an empty database as the importing system, then import the bytes and
 * check entry statuses, labels, resulting heads and refusals. Batch variants wait on the batch
 * process manager. whileBatchBusy keeps an export/import batch process running, so termination can
 * be requested for tasks started meanwhile.
 */
package com.elnovio.bizrules;

import com.elnovio.bizrules.management.RuleLockedForUpdateException;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerImpl;
import com.elnovio.pl.system.batchprocessing.SinglePhaseBatchProcess;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.InMemoryDatabase;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.InsufficientPermissionException;
import com.elnovio.pl.web.controller.UserDisplayableException;
import com.elnovio.pl.web.controller.WebController;

import entity.DeployedRuleTag;
import entity.ExpressionFragment;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleExportTask;
import entity.RuleHead;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.Queries;
import gw.api.database.Relop;
import gw.api.util.LocationUtil;
import gw.api.web.WebFile;
import gw.bizrules.management.BizRulesExportImportController;
import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.management.RuleExportRequest;
import gw.bizrules.pcf.BizRulesPageNavigationSupport;
import gw.bizrules.pcf.RuleExportImportPageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import typekey.BatchProcessType;
import typekey.RuleImportSide;
import typekey.RuleStatus;

import static org.junit.jupiter.api.Assertions.*;
import static typekey.RuleImportStatus.*;

class ExportImportTest extends BizRulesTestSupport {

  BizRulesExportImportController eic() {
    return controller.getExportImportController();
  }

  RuleExportImportPageHelper page() {
    return new RuleExportImportPageHelper(eic());
  }

  /**
   * Creates a rule and approves its first version, so that export includes it.
   */
  RuleHead approved(String name) {
    RuleHead head = createRule(name);
    changeStatus(head, RuleStatus.TC_APPROVED);
    return head;
  }

  /**
   * Creates a draft from the head version and approves it; the returned approved version is the
   * new head.
   */
  RuleVersion nextApproved(RuleHead head) {
    newDraft(head);
    return changeStatus(head, RuleStatus.TC_APPROVED);
  }

  /**
   * Points the head back at an earlier version, which lets a test make the local history diverge
   * from what was exported.
   */
  void moveHead(RuleHead head, RuleVersion to) {
    inBundle(b -> { controller.changeHeadVersionRaw(b.add(head), b.add(to)); return null; });
  }

  /**
   * Empties the database and caches but keeps the user and deployment properties, giving an empty
   * importing system.
   */
  void newSystem() {
    InMemoryDatabase.reset();
    controller.invalidateCaches();
  }

  byte[] exportAll() {
    return eic().createExportAllRequest().startSynchronousExport().getData().getBytes();
  }

  /**
   * The name carries the rules extension, which the web file entry point checks.
   */
  RuleImportTask importFile(byte[] file) throws Exception {
    return eic().startSynchronousRulesImportFromStream("r.gwrules", new ByteArrayInputStream(file));
  }

  /**
   * Keyed by rule name; toMap throws on duplicate names, so each test gives its rules distinct
   * names.
   */
  Map<String, RuleImportTaskEntry> entries(RuleImportTask task) {
    return StreamSupport.stream(eic().createImportTaskEntriesQuery(task).select().spliterator(), false)
      .collect(Collectors.toMap(RuleImportTaskEntry::getRuleName, e -> e));
  }

  static <T> List<T> list(Iterable<T> it) {
    return StreamSupport.stream(it.spliterator(), false).toList();
  }

  /**
   * Decoded as UTF-8 so tests can search the file for global rule ids.
   */
  static String text(RuleExportTask task) {
    return new String(task.getData().getBytes(), StandardCharsets.UTF_8);
  }

  List<DeployedRuleTag> tags(RuleHead head) {
    return list(Queries.createQuery(DeployedRuleTag.TYPE.get())
      .compare(DeployedRuleTag.GLOBALRULEID_PROP.get(), Relop.Equals, head.getGlobalRuleID()).select());
  }

  /**
   * Stub whose popup method does nothing; the label methods get the controller through it.
   */
  final BizRulesPageNavigationSupport nav = new BizRulesPageNavigationSupport() {
    public void pushRuleVersionDetailsPopup(RuleVersion version, boolean pending) {
    }

    public BizRulesVersionController getVersionController() {
      return controller;
    }
  };

  @Test
  void exportAllLeavesDraftsOutAndListsTask() throws Exception {
    // B is created before A, yet the exported list below is A then B, so that order does not
    // follow creation. C stays a draft and is excluded.
    RuleHead b = approved("B"), a = approved("A"), c = createRule("C");
    RuleExportRequest request = eic().createExportAllRequest();
    assertEquals(List.of("C"), request.getExclusions().stream().map(RuleExportRequest.ExcludedDraftInfo::getRuleName).toList());
    assertEquals(c.getGlobalRuleID(), request.getExclusions().get(0).getRuleId());
    RuleExportTask task = request.startSynchronousExport();
    assertTrue(task.getTargetName().endsWith(".gwrules"));
    String file = text(task);
    // Approved rules appear in the file by global rule id and the draft does not; each exported
    // rule gets one task entry.
    assertTrue(file.contains(a.getGlobalRuleID()) && file.contains(b.getGlobalRuleID()));
    assertFalse(file.contains(c.getGlobalRuleID()));
    assertEquals(2, list(eic().createExportTaskEntriesQuery(task).select()).size());
    List<?> exported = list(page().getExportedRules(task).getQueryResult());
    assertEquals(List.of(reload(a).getHeadVersion(), reload(b).getHeadVersion()), exported);
    assertEquals(List.of(task), list(eic().createExportTasksQuery().select()));
    // With only ruleedit, the same user's query lists no export tasks.
    setUser("ruleedit");
    assertTrue(list(eic().createExportTasksQuery().select()).isEmpty());
  }

  @Test
  void exportByQueryAndByList() {
    RuleHead a = approved("A"), b = approved("B"), c = createRule("C");
    RuleVersion va = reload(a).getHeadVersion();
    // A query matching only A's head version exports A alone.
    RuleExportTask byQuery = eic().createExportRequest(Queries.createQuery(RuleVersion.TYPE.get())
      .compare(RuleVersion.ID_PROP.get(), Relop.Equals, va.getID())).startSynchronousExport();
    assertTrue(text(byQuery).contains(a.getGlobalRuleID()));
    assertFalse(text(byQuery).contains(b.getGlobalRuleID()));
    // Draft C in the list becomes an exclusion, and only B is exported.
    RuleExportRequest byList = eic().createExportRequest(List.of(reload(b).getHeadVersion(), reload(c).getHeadVersion()));
    assertEquals("C", byList.getExclusions().get(0).getRuleName());
    RuleExportTask task = byList.startSynchronousExport();
    assertTrue(text(task).contains(b.getGlobalRuleID()));
    assertFalse(text(task).contains(c.getGlobalRuleID()));
    assertEquals(1, list(eic().createExportTaskEntriesQuery(task).select()).size());
    // Nothing exportable is refused when the request is created: a query matching no version and
    // an empty list both throw.
    assertThrows(UserDisplayableException.class, () -> eic().createExportRequest(Queries.createQuery(RuleVersion.TYPE.get())
      .compare(RuleVersion.GLOBALRULEID_PROP.get(), Relop.Equals, "none")));
    assertThrows(UserDisplayableException.class, () -> eic().createExportRequest(List.of()));
  }

  @Test
  void downloadAndBatchExport() throws Exception {
    approved("A");
    // startExport returns at once with a process id; after waiting, refresh rereads the task to
    // see the completion set by the batch process.
    RuleExportTask task = eic().createExportAllRequest().startExport();
    assertNotNull(task.getProcessID());
    PLDependencies.getBatchProcessManager().waitForCompletion(task.getProcessID());
    task.refresh();
    assertNotNull(task.getBatchProcessCompleted());
    // Captures the download in memory. The finally removes the response so a leftover cannot
    // affect later calls, and the call below then fails without one.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WebController.Response response = new WebController.Response(out);
    PLDependencies.getWebController().setResponse(response);
    try {
      eic().sendExportedRulesToWebClient(task);
    } finally {
      PLDependencies.getWebController().setResponse(null);
    }
    assertArrayEquals(task.getData().getBytes(), out.toByteArray());
    assertEquals(task.getTargetName(), response.getFileName());
    assertThrows(IllegalStateException.class, () -> eic().sendExportedRulesToWebClient(task));
  }

  @Test
  void importEntryPointsRecreateContentAndRefusals() throws Exception {
    RuleHead a = createRule("A");
    // Holds a tab, a literal backslash-n and a real line break, so the file format must keep
    // escapes and line breaks exact; it is compared after import.
    String expr = "x\tb\\n\ny";
    // Adds a command with one parameter expression to A's draft rule before approval, so nested
    // content travels in the file.
    inBundle(b -> {
      RuleCommandDefinition cmd = new RuleCommandDefinition(b);
      cmd.setRule(b.add(reload(a).getHeadVersion()).getRule());
      cmd.setCommandName("Pay");
      RuleCommandParameter p = new RuleCommandParameter(b);
      p.setCommandDefinition(cmd);
      p.setExpression(new ExpressionFragment(b));
      p.getExpression().setExpression(expr);
      return null;
    });
    changeStatus(a, RuleStatus.TC_APPROVED);
    byte[] file = exportAll();
    newSystem();
    // Without ruleimport the import is refused on permission. With it, a wrong extension and a
    // file that is not a rules file are both refused, and no pending import is left behind.
    setUser("ruleedit", "ruleview");
    assertThrows(InsufficientPermissionException.class, () -> eic().startRulesImportFromWebFile(new WebFile("r.gwrules", file)));
    setUser("ruleimport", "ruleview");
    UserDisplayableException e = assertThrows(UserDisplayableException.class,
      () -> eic().startRulesImportFromWebFile(new WebFile("r.txt", file)));
    assertTrue(e.getMessage().contains("r.txt"));
    assertEquals("Not a rules file", assertThrows(UserDisplayableException.class, () -> importFile(new byte[]{'x'})).getMessage());
    assertFalse(eic().doesPendingImportExist());
    // Batch import by stream; statuses are read back after switching to all permissions.
    RuleImportTask batch = eic().startRulesImportFromStream("r.gwrules", new ByteArrayInputStream(file));
    PLDependencies.getBatchProcessManager().waitForCompletion(batch.getProcessID());
    setUser(ALL_PERMISSIONS);
    // NEW because the emptied system has no rule A.
    assertEquals(TC_NEW, entries(batch).get("A").getStatus());
    assertTrue(eic().doesPendingImportExist());
    // Discarding every entry ends the pending import, so the same file can be imported again and
    // is again NEW.
    page().discardAllRemainingRules(batch);
    assertFalse(eic().doesPendingImportExist());
    RuleImportTask web = eic().startRulesImportFromWebFile(new WebFile("r.gwrules", file));
    PLDependencies.getBatchProcessManager().waitForCompletion(web.getProcessID());
    assertEquals(TC_NEW, entries(web).get("A").getStatus());
    page().importAllRemainingRules(web);
    // The imported head keeps its approved status, a valid rule, the command and the exact
    // expression text.
    RuleVersion v = controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), a.getGlobalRuleID(), true).getHeadVersion();
    assertEquals(RuleStatus.TC_APPROVED, v.getStatus());
    assertEquals(Boolean.TRUE, v.getRule().isValid());
    RuleCommandDefinition cmd = v.getRule().getOrderedRuleCommandDefinitions().get(0);
    assertEquals("Pay", cmd.getCommandName());
    assertEquals(expr, cmd.getRuleCommandParameters()[0].getExpression().getExpression());
  }

  @Test
  void importStatusesCompleteAndDiscard() throws Exception {
    // A deployment id makes deploy create tags and version labels such as A-1.
    enableDeployment("A");
    // Five rules are set up for the five statuses: N is removed locally, NC is exported one
    // version ahead, D is deployed but has its tags removed locally, NA is unchanged, and C
    // diverges with a local draft after the exported version.
    RuleHead n = approved("N"), nc = approved("NC"), d = approved("D"), na = approved("NA"), c = approved("C");
    deploy(reload(d).getHeadVersion());
    RuleVersion nc1 = reload(nc).getHeadVersion(), c1 = reload(c).getHeadVersion();
    RuleVersion nc2 = nextApproved(nc);
    nextApproved(c);
    byte[] file = exportAll();
    String nVersion = reload(n).getHeadVersion().getGlobalVersionID();
    // Local changes after export: N's head is removed and D's deployment tags are deleted.
    inBundle(bundle -> {
      bundle.add(n).remove();
      tags(d).forEach(t -> bundle.add(t).remove());
      return null;
    });
    // NC and C heads go back to version 1. C then gets a local draft, so its history splits from
    // the exported version 2, while NC only lags behind.
    moveHead(nc, nc1);
    moveHead(c, c1);
    newDraft(c);
    RuleImportTask task = importFile(file);
    Map<String, RuleImportTaskEntry> e = entries(task);
    assertEquals(List.of(TC_NEW, TC_NOCONFLICT, TC_DEPLOYED, TC_NOACTION, TC_CONFLICT),
      List.of("N", "NC", "D", "NA", "C").stream().map(x -> e.get(x).getStatus()).toList());
    RuleExportImportPageHelper page = page();
    assertEquals(List.of("Add new rule", "Replace with imported version", "Add deployment of existing version",
        "No action needed", "Resolve conflict"),
      List.of("N", "NC", "D", "NA", "C").stream().map(x -> page.getAvailableActionText(e.get(x))).toList());
    // Plain number labels, with the deployment appended on the importing side of D.
    assertEquals("1", page.getLabelForExistingVersionLink(nav, e.get("NC")));
    assertEquals("2", page.getLabelForImportingVersionLink(nav, e.get("NC")));
    assertEquals("1", page.getLabelForExistingVersionLink(nav, e.get("D")));
    assertEquals("1 (deployed as A-1)", page.getLabelForImportingVersionLink(nav, e.get("D")));
    // Empty until an edited version exists for the conflict.
    assertEquals("", page.getLabelForEditedVersionLink(nav, e.get("C")));
    assertTrue(eic().doesPendingImportExist());
    assertFalse(page.isAllConflictsResolved(task));
    // A conflict entry locks the local head version, so new drafts are refused until the entry is
    // settled. NA needs no action and gets no in-progress entry.
    assertTrue(reload(c).getHeadVersion().isLocked());
    assertThrows(RuleLockedForUpdateException.class, () -> newDraft(c));
    assertNull(reload(na).getInProgressImportTaskEntry());

    // Importing N restores it under the exported global version id.
    page.importRules(List.of(e.get("N")));
    assertEquals(TC_IMPORTEDNEW, entries(task).get("N").getStatus());
    assertEquals(nVersion, controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), n.getGlobalRuleID(), true)
      .getHeadVersion().getGlobalVersionID());
    // Discarding C releases its lock and entry and makes its head editable; with no conflict left,
    // isAllConflictsResolved turns true.
    page.discardRules(List.of(e.get("C")));
    assertEquals(TC_DISCARDED, entries(task).get("C").getStatus());
    assertNull(reload(c).getInProgressImportTaskEntry());
    assertTrue(reload(c).getHeadVersion().isEditable());
    assertTrue(page.isAllConflictsResolved(task));

    // Handles the remaining NC, D and NA. NC's head becomes the exported version 2, and D's tag
    // stops being marked importing, which ends the pending import.
    page.importAllRemainingRules(task);
    Map<String, RuleImportTaskEntry> done = entries(task);
    assertEquals(TC_IMPORTED, done.get("NC").getStatus());
    assertEquals(nc2, reload(nc).getHeadVersion());
    assertEquals(TC_IMPORTEDDEPLOYED, done.get("D").getStatus());
    assertFalse(tags(d).get(0).isImporting());
    assertNull(reload(d).getInProgressImportTaskEntry());
    assertFalse(eic().doesPendingImportExist());
    // Entries already imported, already discarded or needing no action cannot be imported or
    // discarded again.
    assertThrows(IllegalArgumentException.class, () -> page.importRules(List.of(done.get("NC"))));
    assertThrows(IllegalArgumentException.class, () -> page.discardRules(List.of(done.get("C"))));
    assertThrows(IllegalArgumentException.class, () -> page.importRules(List.of(done.get("NA"))));
  }

  @Test
  void resolveConflicts() throws Exception {
    // Each rule gets an approved version 1 as the base and an approved version 2 that is exported.
    // After export the head goes back to 1 and a local draft 3 is made, approved for X, Y and Z
    // and left a draft for V and W.
    RuleHead x = approved("X"), y = approved("Y"), z = approved("Z"), v = approved("V"), w = approved("W");
    Map<String, RuleVersion> base = new HashMap<>(), exported = new HashMap<>(), local = new HashMap<>();
    for (RuleHead h : List.of(x, y, z, v, w)) {
      String name = reload(h).getHeadVersion().getRule().getName();
      base.put(name, reload(h).getHeadVersion());
      exported.put(name, nextApproved(h));
    }
    byte[] file = exportAll();
    for (RuleHead h : List.of(x, y, z, v, w)) {
      String name = reload(h).getHeadVersion().getRule().getName();
      moveHead(h, base.get(name));
      newDraft(h);
      local.put(name, List.of("V", "W").contains(name) ? reload(h).getHeadVersion() : changeStatus(h, RuleStatus.TC_APPROVED));
    }
    RuleImportTask task = importFile(file);
    Map<String, RuleImportTaskEntry> e = entries(task);
    RuleExportImportPageHelper page = page();
    // X and Y have an approved local version, so choosing a side gives a merge version with
    // parents local then exported, carrying the chosen side's rule. W's local version is a draft,
    // so it simply takes the exported version. V keeps its local side as a new draft on top of the
    // exported version.
    page.resolveConflict(e.get("X"), RuleImportSide.TC_EXISTING);
    page.resolveConflict(e.get("Y"), RuleImportSide.TC_IMPORTING);
    page.resolveConflict(e.get("W"), RuleImportSide.TC_IMPORTING);
    page.resolveConflict(e.get("V"), RuleImportSide.TC_EXISTING);
    // Z is left unresolved and cannot be imported directly.
    assertThrows(IllegalArgumentException.class, () -> page.importRules(List.of(e.get("Z"))));
    // Editing Z creates merge version 4, with parents local and exported, and draft 5 on top of
    // it; a second edit of the same entry throws.
    RuleVersion draft = inBundle(b -> page.getNewDraftVersionFrom(b.add(e.get("Z")), RuleImportSide.TC_IMPORTING));
    assertThrows(IllegalStateException.class,
      () -> inBundle(b -> page.getNewDraftVersionFrom(b.add(e.get("Z")), RuleImportSide.TC_IMPORTING)));
    Map<String, RuleImportTaskEntry> r = entries(task);
    assertEquals(TC_RESOLVEDCONFLICT, r.get("X").getStatus());
    assertEquals(TC_EDITEDRESOLVEDCONFLICT, r.get("Z").getStatus());
    assertEquals("Use edited version", page.getAvailableActionText(r.get("Z")));
    // Numbering: 1 base, 2 exported, 3 local, 4 merge, 5 edited draft.
    assertEquals("5 (edited)", page.getLabelForEditedVersionLink(nav, r.get("Z")));
    assertEquals(RuleStatus.TC_DRAFT, draft.getStatus());
    assertEquals(List.of(local.get("Z"), exported.get("Z")), draft.getParents().get(0).getParents());
    RuleVersion mergeX = r.get("X").getNewHeadVersion();
    assertEquals(List.of(local.get("X"), exported.get("X")), mergeX.getParents());
    assertEquals(local.get("X").getRule(), mergeX.getRule());
    assertEquals(List.of(local.get("Y"), exported.get("Y")), r.get("Y").getNewHeadVersion().getParents());
    assertEquals(exported.get("Y").getRule(), r.get("Y").getNewHeadVersion().getRule());
    assertEquals(exported.get("W"), r.get("W").getNewHeadVersion());
    RuleVersion newV = r.get("V").getNewHeadVersion();
    assertEquals(RuleStatus.TC_DRAFT, newV.getStatus());
    assertEquals(List.of(exported.get("V")), newV.getParents());
    // V's new draft gets its own rule rather than reusing the local draft's rule.
    assertNotEquals(local.get("V").getRule(), newV.getRule());
    assertTrue(page.isAllConflictsResolved(task));

    page.importAllRemainingRules(task);
    Map<String, RuleImportTaskEntry> done = entries(task);
    // Completing maps each choice: the existing side to EXISTINGCONFLICT, the importing side to
    // IMPORTEDCONFLICT, and an edit to IMPORTEDEDITEDCONFLICT.
    assertEquals(List.of(TC_EXISTINGCONFLICT, TC_IMPORTEDCONFLICT, TC_IMPORTEDEDITEDCONFLICT, TC_IMPORTEDCONFLICT, TC_EXISTINGCONFLICT),
      List.of("X", "Y", "Z", "W", "V").stream().map(n -> done.get(n).getStatus()).toList());
    assertEquals(mergeX, reload(x).getHeadVersion());
    assertEquals(draft, reload(z).getHeadVersion());
    assertEquals(exported.get("W"), reload(w).getHeadVersion());
    assertEquals(newV, reload(v).getHeadVersion());
    assertTrue(reload(v).getHeadVersion().isEditable());
    // A completed entry offers no action.
    assertEquals("", page.getAvailableActionText(done.get("Y")));

    // re-export and import elsewhere: the merge versions share a rule with a parent
    Function<RuleVersion, List<String>> ids = h -> List.of(h.getGlobalVersionID(),
      h.getParents().get(0).getGlobalVersionID(), h.getParents().get(1).getGlobalVersionID(), controller.getVersionNumberLabel(h));
    // The function takes the merge version's global id, both parents' ids and its number label.
    List<String> historyX = ids.apply(mergeX);
    byte[] again = exportAll();
    newSystem();
    RuleImportTask copy = importFile(again);
    // Z and V now have draft heads and are left out of the new export, so the fresh system sees
    // only X, Y and W, all NEW.
    assertEquals(Map.of("X", TC_NEW, "Y", TC_NEW, "W", TC_NEW),
      entries(copy).values().stream().collect(Collectors.toMap(RuleImportTaskEntry::getRuleName, RuleImportTaskEntry::getStatus)));
    page.importAllRemainingRules(copy);
    RuleVersion headX = controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), x.getGlobalRuleID(), true).getHeadVersion();
    // The imported X keeps its global ids, parents and number label, and still shares its rule
    // with its first parent.
    assertEquals(historyX, ids.apply(headX));
    assertEquals("X", headX.getRule().getName());
    assertEquals(headX.getParents().get(0).getRule(), headX.getRule());
  }

  @Test
  void newDeploymentIdWarningAndImportingHistory() throws Exception {
    enableDeployment("A");
    RuleHead h = approved("R");
    RuleVersion v1 = reload(h).getHeadVersion();
    deploy(v1);
    RuleVersion v2 = nextApproved(h);
    byte[] file = exportAll();
    newSystem();
    // The importing system uses deployment id B while the file carries deployments under A, so the
    // details popup refresh warns once, naming A.
    enableDeployment("B");
    RuleImportTask task = importFile(file);
    LocationUtil.clearRequestScopedMessages();
    page().onImportDetailsPopupRefresh(task);
    assertEquals(1, LocationUtil.getRequestScopedWarningMessages().size());
    assertTrue(LocationUtil.getRequestScopedWarningMessages().get(0).contains("\"A\""));
    // Version 2 was never deployed, so its label has no deployment suffix.
    assertEquals("2", page().getLabelForImportingVersionLink(nav, entries(task).get("R")));
    // Before completion the importing versions already exist, listed oldest first. Discarding
    // removes them, so the head lookup gives null and the warning goes away.
    RuleHead head = controller.getRuleHead(v2);
    assertEquals(List.of(v1.getGlobalVersionID(), v2.getGlobalVersionID()),
      controller.getImportingHistory(head).stream().map(RuleVersion::getGlobalVersionID).toList());
    page().discardAllRemainingRules(task);
    assertEquals(TC_DISCARDED, entries(task).get("R").getStatus());
    assertNull(controller.getRuleHead(v2));
    LocationUtil.clearRequestScopedMessages();
    page().onImportDetailsPopupRefresh(task);
    assertTrue(LocationUtil.getRequestScopedWarningMessages().isEmpty());
  }

  @Test
  void duplicatedDeploymentTagsRefused() throws Exception {
    enableDeployment("A");
    RuleHead h = approved("R");
    deploy(reload(h).getHeadVersion());
    byte[] file = exportAll();
    // The file deploys version 1 as A-1. After the tags are deleted and version 2 is deployed
    // locally, importing that deployment is refused with a message naming A-1, and the entry keeps
    // DEPLOYED.
    inBundle(b -> { tags(h).forEach(t -> b.add(t).remove()); return null; });
    deploy(nextApproved(h));
    RuleImportTask task = importFile(file);
    RuleImportTaskEntry entry = entries(task).get("R");
    assertEquals(TC_DEPLOYED, entry.getStatus());
    UserDisplayableException e = assertThrows(UserDisplayableException.class, () -> page().importRules(List.of(entry)));
    assertTrue(e.getMessage().contains("A-1"));
    assertEquals(TC_DEPLOYED, entries(task).get("R").getStatus());
  }

  interface Work<T> {
    T run() throws Exception;
  }

  <T> T whileBatchBusy(Work<T> work) throws Exception {
    // Starts a process of the export/import batch type that blocks on the latch while work runs,
    // so tasks started inside can be asked to terminate while that process is busy. The finally
    // releases the latch even if work throws.
    CountDownLatch latch = new CountDownLatch(1);
    PLDependencies.getBatchProcessManager().start(new SinglePhaseBatchProcess(BatchProcessType.TC_BIZRULESEXPORTIMPORT) {
      protected void doWork() {
        try {
          latch.await();
        } catch (InterruptedException e) {
          // Restores the interrupt flag instead of swallowing it.
          Thread.currentThread().interrupt();
        }
      }
    });
    try {
      return work.run();
    } finally {
      latch.countDown();
    }
  }

  @Test
  void cancelTasks() throws Exception {
    approved("A");
    RuleExportTask done = eic().createExportAllRequest().startSynchronousExport();
    // A finished task cannot be terminated.
    assertThrows(UserDisplayableException.class, () -> eic().requestExportImportTaskTermination(done));
    RuleExportTask exp = whileBatchBusy(() -> {
      RuleExportTask t = eic().createExportAllRequest().startExport();
      eic().requestExportImportTaskTermination(t);
      assertNotNull(t.getTerminationRequested());
      return t;
    });
    // After the requested termination, the export leaves no data and no entries.
    PLDependencies.getBatchProcessManager().waitForCompletion(exp.getProcessID());
    exp.refresh();
    assertNull(exp.getData());
    assertTrue(list(eic().createExportTaskEntriesQuery(exp).select()).isEmpty());
    // The same holds for an import into an empty system: no entries and no rule versions are
    // created.
    newSystem();
    RuleImportTask imp = whileBatchBusy(() -> {
      RuleImportTask t = eic().startRulesImportFromStream("r.gwrules", new ByteArrayInputStream(done.getData().getBytes()));
      eic().requestExportImportTaskTermination(t);
      return t;
    });
    PLDependencies.getBatchProcessManager().waitForCompletion(imp.getProcessID());
    imp.refresh();
    assertNotNull(imp.getTerminationRequested());
    assertTrue(entries(imp).isEmpty());
    assertTrue(list(Queries.createQuery(RuleVersion.TYPE.get()).select()).isEmpty());
  }

  @Test
  void partitionByMaxNumberOfBindVariables() {
    // Sizes of the chunks when splitting by at most 3.
    Function<List<Integer>, List<Integer>> sizes = v -> StreamSupport.stream(
      BizRulesExportImportControllerImpl.partitionByMaxNumberOfBindVariables(v, 3).spliterator(), false).map(c -> c.size()).toList();
    assertEquals(List.of(2), sizes.apply(List.of(1, 2)));
    assertEquals(List.of(3), sizes.apply(List.of(1, 2, 3)));
    // Seven items split into 3, 3 and 1; an empty input yields one empty chunk, not none.
    assertEquals(List.of(3, 3, 1), sizes.apply(List.of(1, 2, 3, 4, 5, 6, 7)));
    assertEquals(List.of(0), sizes.apply(List.of()));
  }
}
