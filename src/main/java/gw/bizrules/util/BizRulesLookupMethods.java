/*
 * Resolves the one configured Lookupable plugin, or an inert fallback, and uses it to run
 * lookup-table queries, turn table and column ids into display names, and reorder rule lookup
 * parameters to match table metadata. doLookup checks that the table is registered, validates the
 * argument arrays, builds typed input columns and asks the plugin for the output column's value.
 * The rule-search methods load Rule rows and walk their conditions, command parameters and
 * variables through nested expression fragments, looking for a lookup fragment that names a given
 * table id. Every metadata call fetches the plugin and its table list again; nothing is cached.
 */
package gw.bizrules.util;

import com.elnovio.bizrules.management.queries.EvaluatedQueryFactory;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.integration.plugins.PluginDef;

import entity.ConditionExpressionFragment;
import entity.ExpressionFragment;
import entity.FilteredIterableExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleHead;
import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;
import entity.RuleVariable;
import entity.RuleVersion;
import entity.SumExpressionFragment;

import gw.api.database.IQuery;
import gw.api.database.IQueryBeanResult;
import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.util.TypeUtil;
import gw.bizrules.BizRulesLoggerCategory;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.pl.util.ArgCheck;
import gw.plugin.lookup.LookupColumn;
import gw.plugin.lookup.LookupMetaColumn;
import gw.plugin.lookup.LookupMetadata;
import gw.plugin.lookup.Lookupable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Static methods to use with Lookup Tables.
 */
public class BizRulesLookupMethods {

  /**
   * Shared logger: lookup start and completion go to info, while unresolved names and unorderable
   * parameters go to error.
   */
  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  public static Object doLookup(
    String tableID, String[] inputIDs, String[] inputTypes, String outputID, String outputType, Object[] inputValues) {

    Lookupable lookupPlugin = getLookupPlugin();

    if (lookupPlugin != null) {

      // If several metadata entries share an id, the first one wins here; listRegisteredLookups
      // below keeps the last one instead.
      Optional<LookupMetadata> filteredLookupMetadata = lookupPlugin.listRegisteredLookups().stream()
        .filter(table -> table.getTableID().equals(tableID)).findFirst();

      if (filteredLookupMetadata.isPresent()) {
        LookupMetadata lookupMetadata = filteredLookupMetadata.get();
        _logger.info("<LookupStarted> Executing '{}' ({}) lookup function for the inputs {}",
          lookupMetadata.getTableName(), lookupMetadata.getTableID(), inputValues);
      } else {
        // An unregistered table returns null before validate runs, so bad argument arrays for an
        // unknown table are never reported.
        return null;
      }

      // populateInputs indexes inputIds and inputTypes by the positions of inputValues, so the
      // equal-length checks in validate must pass first.
      validate(tableID, inputIDs, inputTypes, outputID, outputType, inputValues);

      List<LookupColumn> lookupColumns = populateInputs(tableID, inputIDs, inputTypes, inputValues);
      // The output name comes from getLookupOutputName, which yields "" and logs an error when
      // outputID is not the table's output column.
      LookupMetaColumn metaColumn = new LookupMetaColumn(
        outputID, getLookupOutputName(tableID, outputID), TypeSystem.getByFullName(outputType));

      LookupColumn result = lookupPlugin.execute(tableID, lookupColumns, metaColumn);

      // Completion is logged only for a non-null value; a null column and a column holding null
      // both make the method return null.
      if (result != null && result.getValue() != null) {
        _logger.info("<LookupCompleted> '{}' ({}) lookup function returned {}",
          filteredLookupMetadata.get().getTableName(), filteredLookupMetadata.get().getTableID(), result.getValue());
      }

      return result != null ? result.getValue() : null;
    }
    return null;
  }

  /**
   * Searches the table's input columns by id, returning "" and logging an error when either the
   * table or the column is missing, so callers never receive null.
   */
  public static String getLookupParameterName(String idTable, String idParameter) {
    Optional<LookupMetadata> filteredMetadata = getLookupMetadata(idTable);
    if (filteredMetadata.isPresent()) {
      Optional<LookupMetaColumn> filteredMetaColumn = filteredMetadata.get().getInputs().stream().filter(elt -> elt.getId().equals(idParameter)).findFirst();
      if (filteredMetaColumn.isPresent()) {
        return filteredMetaColumn.get().getName();
      }
    }
    _logger.error(
      "No Lookup Parameter Name found for id = " + idParameter + "in Lookup Table = " +
        (filteredMetadata.isPresent() ? filteredMetadata.get().getTableName() : idTable));
    return "";
  }

  /**
   * In case the list of params in the ruleLookupRequestDef does not follow the metadata order,
   * this methods sends back ordered parameters.
   */
  public static List<RuleLookupParameterDef> getOrderedParams(RuleLookupRequestDef ruleLookupRequestDef) {
    // A null request or parameter array gives a new mutable list, while a failure to order further
    // down gives the immutable Collections.emptyList().
    if (ruleLookupRequestDef == null || ruleLookupRequestDef.getParametersDefinition() == null) {
      return new ArrayList<>();
    }

    List<RuleLookupParameterDef> parametersDefinition = Arrays.asList(ruleLookupRequestDef.getParametersDefinition());

    Optional<LookupMetadata> metaData = getLookupMetadata(ruleLookupRequestDef.getTableID());
    if (metaData.isPresent()) {
      List<LookupMetaColumn> lookupMetaColumns = metaData.get().getInputs();

      // Each metadata column is mapped to the first parameter with the same column id, in metadata
      // order: metadata [A,B] with params [B,A] becomes [A,B].
      if (parametersDefinition.size() == lookupMetaColumns.size()) {
        List<RuleLookupParameterDef> orderedResults = lookupMetaColumns.stream()
          .map(metaColumn -> parametersDefinition.stream().filter(param -> metaColumn.getId().equals(param.getColumnID())).findFirst())
          .flatMap(Optional::stream)
          .collect(Collectors.toList());
        // This catches equal sizes with mismatched ids: params [A,A] against metadata [A,B] map to
        // just [A], whose size 1 differs from 2, so the request is rejected.
        if (orderedResults.size() == parametersDefinition.size()) {
          return orderedResults;
        }
      }
    }
    _logger.error("RuleLookupRequestDefinition params couldn't be ordered, they do not match the metadata");
    return Collections.emptyList();
  }

  public static String getTableName(String idTable) {
    // A null or empty id is logged as an error without asking the plugin.
    if (StringUtils.isEmpty(idTable)) {
      _logger.error("No Lookup Table with id:" + idTable + " found");
    } else {
      Optional<LookupMetadata> filteredMetaData = getLookupMetadata(idTable);
      if (filteredMetaData.isPresent()) return filteredMetaData.get().getTableName();
      _logger.error("No Lookup Table Name found for id = " + idTable);
    }
    return "";
  }

  public static String getLookupOutputName(String idTable, String idParameter) {
    Optional<LookupMetadata> filteredMetadata = getLookupMetadata(idTable);
    if (filteredMetadata.isPresent()) {
      // A table has a single output column, so the id must equal that column's id exactly.
      if (filteredMetadata.get().getOutput().getId().equals(idParameter)) {
        return filteredMetadata.get().getOutput().getName();
      }
    }
    _logger.error(
      "No Lookup Output Name found for id = " + idParameter + "in Lookup Table = " +
        (filteredMetadata.isPresent() ? filteredMetadata.get().getTableName() : idTable));
    return "";
  }

  public static List<LookupMetadata> listRegisteredLookups() {
    // Table ids become map keys, and a later duplicate replaces an earlier one; the returned
    // list's order is not tied to the plugin's order.
    Map<String, LookupMetadata> lookupTables = getLookupPlugin().listRegisteredLookups().stream()
      .collect(Collectors.toMap(LookupMetadata::getTableID, metadata -> metadata, (metadataOld, metadataNew) -> metadataNew));
    return new ArrayList<>(lookupTables.values());
  }

  /**
   * Starts from the inert default. With no configured plugin it logs and keeps the default; with
   * one, it uses that plugin only if it is enabled; with more than one it throws. A disabled
   * plugin therefore makes every lookup return null.
   */
  private static Lookupable getLookupPlugin() {
    Lookupable lookupPlugin = getDefaultLookupPlugin();
    List<PluginDef> pluginList = PLDependencies.getPluginConfig().getPlugins(Lookupable.class);
    if (pluginList != null && !pluginList.isEmpty()) {
      if (pluginList.size() > 1) {
        throw new UnsupportedOperationException("Multiple Lookupable Plugins implementations found.");
      }
      PluginDef pluginDef = pluginList.get(0);
      if (pluginDef.isEnabled()) {
        lookupPlugin = (Lookupable) pluginDef.getInternalPlugin();
      }
    } else {
      _logger.info("No registered Lookupable plugins found.");
    }
    return lookupPlugin;
  }

  public static List<Rule> activeRulesUsingLookup(String tableID) {
    // A blank id is rejected before any query runs.
    ArgCheck.nonBlank(tableID, "TableID");
    // The empty callback adds no criteria of its own to the rule query that the factory builds.
    Query<Rule> evaluatedRuleQuery = EvaluatedQueryFactory.create(Rule.TYPE).createRuleQuery(query -> {
    });
    return findRulesUsingLookup(evaluatedRuleQuery.select(), tableID);
  }

  public static List<Rule> latestDeployedOrHeadVersionUsingLookup(String tableID) {
    ArgCheck.nonBlank(tableID, "TableID");
    // Searches head versions, plus deployed versions when deployment is enabled.
    return findRulesUsingLookup(getAllDeployedOrHeadRules(), tableID);
  }

  private static List<Rule> findRulesUsingLookup(IQueryBeanResult<Rule> queryResult, String tableID) {
    List<Rule> rules = new ArrayList<>();
    // A rule is added once when its condition, any command definition or any variable references
    // the table; the checks short-circuit in that order.
    queryResult.forEach(rule -> {
      if (isRuleConditionUsingLookup(rule.getRuleCondition(), tableID) ||
        rule.getOrderedRuleCommandDefinitions().stream().anyMatch(commandDef -> isRuleCommandDefinitionUsingLookup(commandDef, tableID)) ||
        rule.getOrderedRuleVariables().stream().anyMatch(variable -> isRuleVariableUsingLookup(variable, tableID))) {
        rules.add(rule);
      }
    });
    return rules;
  }

  private static List<LookupColumn> populateInputs(String tableID, String[] inputIds, String[] inputTypes, Object[] inputValues) {
    ArrayList<LookupColumn> lookupColumns = new ArrayList<>();
    // The loop follows inputValues; validate has already made the other arrays the same length.
    for (int i = 0; i < inputValues.length; i++) {
      IType expectedType = TypeSystem.getByFullName(inputTypes[i]);
      IType actualType = TypeSystem.getFromObject(inputValues[i]);

      // The assignability check is skipped when either type cannot be resolved, and the value is
      // passed through unchecked.
      if (actualType != null && expectedType != null) {
        // Example: an expected java.lang.Number with an Integer value passes, while a String value
        // throws with the parameter's display name in the message.
        if (!TypeUtil.isNominallyOrStructurallyAssignable(expectedType, actualType)) {
          throw new IllegalArgumentException(
            String.format(
              "For lookup input: %s, data type expected is %s, but actual type is %s",
              getLookupParameterName(tableID, inputIds[i]), expectedType.getName(), actualType.getName()
            )
          );
        }
      }

      // The column carries the runtime type when it is known and falls back to the declared type
      // otherwise.
      LookupColumn lookupColumn = new LookupColumn(
        inputIds[i],
        getLookupParameterName(tableID, inputIds[i]),
        actualType != null ? actualType : expectedType,
        inputValues[i]
      );
      lookupColumns.add(lookupColumn);
    }
    return lookupColumns;
  }

  private static void validate(String tableID, String[] inputIds, String[] inputTypes, String outputId, String outputType, Object[] inputValues) {
    ArgCheck.nonNull(tableID, "Lookup table ID");
    ArgCheck.nonNull(inputIds, "Lookup input IDs");
    ArgCheck.nonNull(inputTypes, "Lookup input data types");
    ArgCheck.nonNull(outputId, "Lookup output ID");
    ArgCheck.nonNull(outputType, "Lookup output data type");
    ArgCheck.equals(inputIds.length, inputTypes.length, "Mismatch between input ids and data types");
    ArgCheck.equals(inputIds.length, inputValues.length, "Mismatch between inputs ids and values");
  }

  /**
   * The fallback lists no tables and returns null from execute, so callers end in null or ""
   * results instead of failing.
   */
  private static Lookupable getDefaultLookupPlugin() {
    return new Lookupable() {
      @Override
      public List<LookupMetadata> listRegisteredLookups() {
        return new ArrayList<>();
      }

      @Override
      public LookupColumn execute(String tableID, List<LookupColumn> parameters, LookupMetaColumn valueDefinition) {
        return null;
      }
    };
  }

  /**
   * Returns the first registered table with the given id, or an empty Optional when none matches
   * or the plugin lists no tables.
   */
  public static Optional<LookupMetadata> getLookupMetadata(String idTable) {
    return getLookupPlugin().listRegisteredLookups().stream().filter(elt -> elt.getTableID().equals(idTable)).findFirst();
  }

  private static boolean isRuleConditionUsingLookup(RuleCondition ruleCondition, String tableID) {
    // A missing condition counts as not using the lookup.
    if (ruleCondition == null) return false;
    List<RuleConditionLine> conditionLines = ruleCondition.getOrderedRuleConditionLines();
    // Both operands of every condition line are checked, and any single hit is enough.
    return conditionLines.stream().anyMatch(line ->
      isExpressionFragmentUsingLookup(line.getLeftOperand(), tableID) ||
        isExpressionFragmentUsingLookup(line.getRightOperand(), tableID));
  }

  private static boolean isRuleCommandDefinitionUsingLookup(RuleCommandDefinition ruleCommandDefinition, String tableID) {
    RuleCommandParameter[] commandParameters = ruleCommandDefinition.getRuleCommandParameters();
    // Each command parameter's expression is searched the same way as variable expressions.
    return Arrays.stream(commandParameters).anyMatch(commandParameter -> isExpressionFragmentUsingLookup(commandParameter.getExpression(), tableID));
  }

  private static boolean isRuleVariableUsingLookup(RuleVariable variable, String tableID) {
    return isExpressionFragmentUsingLookup(variable.getExpression(), tableID);
  }

  /**
   * Null fragments return false; otherwise the fragment-type helpers below are tried, and several
   * of them recurse back here for nested fragments.
   */
  private static boolean isExpressionFragmentUsingLookup(ExpressionFragment fragment, String tableID) {
    return fragment != null &&
      (
        isLookupExpressionFragmentUsingLookup(fragment, tableID) ||
          isConditionExpressionFragmentUsingLookup(fragment, tableID) ||
          isFilteredIterableFragmentUsingLookup(fragment, tableID) ||
          isSumExpressionFragmentUsingLookup(fragment, tableID) ||
          isListExpressionFragmentUsingLookup(fragment, tableID)
      );
  }

  private static boolean isLookupExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // This is the direct hit: the fragment's lookup request names the same table id.
    return (fr instanceof LookupExpressionFragment && ((LookupExpressionFragment) fr).getRuleLookupRequestDef().getTableID().equals(tableID));
  }

  private static boolean isConditionExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // The embedded condition can itself contain lookup fragments, so the search recurses through
    // isRuleConditionUsingLookup.
    return (fr instanceof ConditionExpressionFragment && isRuleConditionUsingLookup(((ConditionExpressionFragment) fr).getRuleCondition(), tableID));
  }

  private static boolean isFilteredIterableFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // Only the fragment's iterable expression is searched here.
    return (fr instanceof FilteredIterableExpressionFragment && isExpressionFragmentUsingLookup(((FilteredIterableExpressionFragment) fr).getIterableExpression(), tableID));
  }

  private static boolean isSumExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // Only the numeric transform expression is searched here.
    return (fr instanceof SumExpressionFragment && isExpressionFragmentUsingLookup(((SumExpressionFragment) fr).getNumericTransformExpression(), tableID));
  }

  private static boolean isListExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // Every element of the list is searched, and the first hit stops the scan.
    return (fr instanceof ListExpressionFragment &&
      ((ListExpressionFragment) fr).getOrderedElements().stream().anyMatch(element -> isExpressionFragmentUsingLookup(element, tableID)));
  }

  private static IQueryBeanResult<Rule> getAllDeployedOrHeadRules() {
    // Head versions are always included.
    IQuery headVersionQuery = getHeadVersionQuery();
    if (BizRulesDependencies.getBizRulesVersionController().isDeploymentEnabled()) {
      // When deployment is enabled, rules whose version id is a head's deployed version are added
      // through a union.
      headVersionQuery = headVersionQuery.union(
        getBaseRuleQuery().subselect(
          RuleVersion.ID_PROP.get(),
          InOperation.CompareIn,
          RuleHead.DEPLOYEDVERSION_PROP.get()
        )
      );
    }
    return headVersionQuery.select();
  }

  /**
   * Selects rules whose RuleVersion id appears among the RuleHead head-version ids.
   */
  private static IQuery<Rule> getHeadVersionQuery() {
    return getBaseRuleQuery().subselect(
      RuleVersion.ID_PROP.get(),
      InOperation.CompareIn,
      RuleHead.HEADVERSION_PROP.get()
    );
  }

  /**
   * Limits the query to rules available to run and joins each rule to its RuleVersion, so the
   * subselects can compare version ids.
   */
  private static ISelectQueryBuilder<Rule> getBaseRuleQuery() {
    return Queries.createQuery(Rule.TYPE)
      .compare(Rule.AVAILABLETORUN_PROP.get(), Relop.Equals, true)
      .join((ILinkPropertyInfo) RuleVersion.RULE_PROP.get());
  }
}
