/*
 * Checks the Rule type hierarchy and renews public ids across a rule's owned bean graph.
 * verifyHierarchy walks every Rule subtype and throws on the first concrete subtype that has
 * children. assignPublicIdInDeep gives each bean of the walk a new random UUID string.
 */
package com.elnovio.bizrules.management;

import com.elnovio.pl.system.bundle.BundleUtil;

import entity.Rule;
import entity.RuleVersionDependent;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Bean;

import java.util.UUID;

/**
 * Checks the rule type hierarchy and handles the graph of beans a rule owns.
 */
public class RuleHierarchyHelper {

    /**
     * Concrete rule subtypes must be leaves: rules are filtered by the single subtype key of each type.
     */
    public void verifyHierarchy() {
        for (IEntityType subtype : Rule.TYPE.get().getAllSubtypes()) {
            // An abstract subtype may have children. A concrete subtype with any immediate subtype
            // fails, even when that child is itself abstract.
            if (!subtype.isAbstract() && !subtype.getImmediateSubtypes().isEmpty()) {
                throw new IllegalStateException("Concrete rule subtype " + subtype.getDisplayName_Entity()
                        + " has concrete subtypes; it should be changed to an abstract subtype.");
            }
        }
    }

    /**
     * Gives the rule and every rule-owned bean beneath it a fresh public id.
     */
    public void assignPublicIdInDeep(Rule rule) {
        // Only beans that the graph walk includes by the RuleVersionDependent type get new ids;
        // other linked beans keep theirs. Each call draws fresh random UUIDs.
        for (Bean bean : BundleUtil.getBeanGraphIncludingTypes(rule, new IEntityType[]{RuleVersionDependent.TYPE.get()})) {
            bean.setPublicID(UUID.randomUUID().toString());
        }
    }
}
