/*
 * Completes the abstract version controller by naming Rule as the entity type whose rules it
 * manages.
 */
package com.elnovio.bizrules.management;

import entity.Rule;

import gw.pl.persistence.type.EntityTypeReference;

/**
 * The module's version controller, managing rules of the {@code Rule} entity type.
 */
public class BizRulesVersionControllerImpl extends AbstractBizRulesVersionController {

    @Override
    public EntityTypeReference<Rule> getRuleTypeReference() {
        return Rule.TYPE;
    }
}
