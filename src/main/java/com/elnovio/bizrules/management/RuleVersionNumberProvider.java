/*
 * Builds display labels for rule versions. A label combines a version number counted on the
 * version graph, the deployment tags shown beside it, and an optional evaluated marker. The class
 * also computes the next per-deployment number for a new tag. Counts come from one traversal of
 * the graph headed at the version and are memoised per provider until invalidateCaches clears
 * them.
 */
package com.elnovio.bizrules.management;

import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;

import entity.DeployedRuleTag;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.QueryRow;
import gw.api.database.QuerySelectColumns;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Version numbers and labels. A version's number counts the versions of its history: itself and its
 * ancestors. A version never changes its parents, so numbers are cached by global version id.
 */
public class RuleVersionNumberProvider {

    private final BizRulesVersionControllerInternal _controller;

    /**
     * computeIfAbsent on a ConcurrentHashMap runs the count at most once per id, even when several
     * threads ask for the same label.
     */
    private final Map<String, Integer> _numberByVersionId = new ConcurrentHashMap<>();

    public RuleVersionNumberProvider(BizRulesVersionControllerInternal controller) {
        _controller = controller;
    }

    public String getVersionNumberLabel(RuleVersion version) {
        // Example: for a chain of three versions ending at this one, the traversal visits three
        // nodes and the label is "3".
        return String.valueOf(_numberByVersionId.computeIfAbsent(version.getGlobalVersionID(), id -> countHistory(version)));
    }

    private int countHistory(RuleVersion version) {
        // A one-element array is used because the anonymous visitor can only capture effectively
        // final locals, yet it must increment the count.
        int[] count = {0};
        // Passes the version's own bundle, unlike the export and import, which pass an empty
        // Optional.
        _controller.fetchVersionGraph(version.getGlobalRuleID(), Optional.of(version.getBundle()))
                .withHead(version.getGlobalVersionID())
                .build()
                .traverse(new RuleVersionGraphTraverser<>() {
                    @Override
                    protected NodeVisitResult visit(RuleVersionNode<gw.pl.persistence.core.Key> node) {
                        count[0]++;
                        return NodeVisitResult.CONTINUE;
                    }
                });
        return count[0];
    }

    /**
     * The number, with the deployments that count on this system, and whether it is the version evaluated.
     */
    public String getLabelForExistingVersion(RuleVersion version, boolean evaluatedFlagVisible) {
        // With deployment enabled, only tags without an import record count; otherwise every tag
        // that is not still importing counts. Example: a tag whose import completed has importing
        // false but keeps its import record, so it is shown only when deployment is disabled.
        Predicate<DeployedRuleTag> counts = _controller.isDeploymentEnabled()
                ? tag -> tag.getImportRecord() == null : tag -> !tag.isImporting();
        // A version the controller does not report as deployed shows none of its tags.
        String label = withDeployments(version, _controller.isVersionDeployed(version) ? counts : tag -> false);
        // isEvaluated is called only when the flag is visible, which avoids loading the head
        // otherwise.
        return evaluatedFlagVisible && isEvaluated(version) ? DisplayKey.get("BizRules.Version.Label.Evaluated", label) : label;
    }

    /**
     * The number with every deployment of the version, including those being imported.
     */
    public String getLabelForImportingVersion(RuleVersion version) {
        return withDeployments(version, tag -> true);
    }

    public String getLabelForImportEntry(RuleImportTaskEntry importEntry) {
        return getLabelForImportingVersion(importEntry.getImportedVersion());
    }

    private String withDeployments(RuleVersion version, Predicate<DeployedRuleTag> shown) {
        // Tags are formatted and then sorted as strings, so "dev-10" comes before "dev-9".
        String deployments = Arrays.stream(version.getDeploymentTags()).filter(shown)
                .map(tag -> formatDeployedVersion(tag.getDeploymentId(), tag.getVersionNumber()))
                .sorted().collect(Collectors.joining(", "));
        String number = getVersionNumberLabel(version);
        // When no tag is shown, the label is just the number.
        return deployments.isEmpty() ? number : DisplayKey.get("BizRules.Version.Label.Deployed", number, deployments);
    }

    private boolean isEvaluated(RuleVersion version) {
        RuleHead head = _controller.getRuleHead(version);
        // The evaluated version is the head's deployed version when deployment is enabled and the
        // head version otherwise. With no head, evaluated is null and no version equals it.
        RuleVersion evaluated = head == null ? null
                : _controller.isDeploymentEnabled() ? head.getDeployedVersion() : head.getHeadVersion();
        // Matching the evaluated version is not enough: the rule must also be available to run.
        return version.equals(evaluated) && version.getRule().isAvailableToRun();
    }

    public String formatDeployedVersion(String deploymentId, int versionNumber) {
        // Example: deployment "prod" with number 4 gives "prod-4".
        return deploymentId + "-" + versionNumber;
    }

    /**
     * One past the highest number among this deployment's tags of the rule.
     */
    public int getNextDeployedVersionNumber(RuleHead head) {
        int highest = 0;
        // A null importing flag matches tags in any import state, so tags still being imported
        // also hold their numbers.
        for (QueryRow row : _controller.createDeployedRuleTagQuery(Collections.singleton(head.getGlobalRuleID()), null)
                .compare(DeployedRuleTag.DEPLOYMENTID_PROP.get(), Relop.Equals, _controller.getDeploymentId().orElse(null))
                .select(QuerySelectColumns.path(DeployedRuleTag.VERSIONNUMBER_PROP.get()))) {
            // highest stays 0 when no rows match, so the first tag of a deployment gets 1.
            // Example: tags numbered 1, 2 and 5 give 6.
            highest = Math.max(highest, row.<Integer>getColumn(0));
        }
        return highest + 1;
    }

    public void invalidateCaches() {
        // Drops every memoised number, so the next label request recounts from the graph.
        _numberByVersionId.clear();
    }
}
