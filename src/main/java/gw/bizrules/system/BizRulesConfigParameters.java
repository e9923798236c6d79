/*
 * Each Parameter reads its raw string by name through PLDependencies on every getValue call and
 * parses it, falling back to its default when the value is unset. Nothing is cached, so a changed
 * value applies on the next read.
 */
package gw.bizrules.system;

import com.elnovio.pl.system.dependency.PLDependencies;

import java.util.function.Function;

/**
 * The module's configuration parameters, read from the host configuration on each call.
 */
public final class BizRulesConfigParameters {

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; any other value that is set
     * means false.
     */
    public static final Parameter<Boolean> BizRulesDeploymentEnabled =
            new Parameter<>("BizRulesDeploymentEnabled", Boolean::valueOf, false);

    public static final Parameter<String> BizRulesDeploymentId =
            new Parameter<>("BizRulesDeploymentId", Function.identity(), null);

    /** Unset means null, which callers treat as disabled. */
    public static final Parameter<Boolean> BulkLoadRuleHeadByIdCacheEnabled =
            new Parameter<>("BulkLoadRuleHeadByIdCacheEnabled", Boolean::valueOf, null);

    private BizRulesConfigParameters() {
    }

    public static final class Parameter<T> {
        private final String _name;
        private final Function<String, T> _parser;
        private final T _defaultValue;

        /**
         * Private, so the constants above are the only parameters.
         */
        private Parameter(String name, Function<String, T> parser, T defaultValue) {
            _name = name;
            _parser = parser;
            _defaultValue = defaultValue;
        }

        public String getName() {
            return _name;
        }

        public T getValue() {
            String value = PLDependencies.getConfigParameterValue(_name);
            return value != null ? _parser.apply(value) : _defaultValue;
        }
    }
}
