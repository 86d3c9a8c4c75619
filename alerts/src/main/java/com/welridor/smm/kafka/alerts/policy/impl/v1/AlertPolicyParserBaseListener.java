package com.welridor.smm.kafka.alerts.policy.impl.v1;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link AlertPolicyParserListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class AlertPolicyParserBaseListener implements AlertPolicyParserListener {
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterPolicy(AlertPolicyParser.PolicyContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitPolicy(AlertPolicyParser.PolicyContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterAction(AlertPolicyParser.ActionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitAction(AlertPolicyParser.ActionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterCondition(AlertPolicyParser.ConditionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitCondition(AlertPolicyParser.ConditionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterResourceExpression(AlertPolicyParser.ResourceExpressionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitResourceExpression(AlertPolicyParser.ResourceExpressionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterExpressionWithScope(AlertPolicyParser.ExpressionWithScopeContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitExpressionWithScope(AlertPolicyParser.ExpressionWithScopeContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterScope(AlertPolicyParser.ScopeContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitScope(AlertPolicyParser.ScopeContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterTagsWithBracket(AlertPolicyParser.TagsWithBracketContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitTagsWithBracket(AlertPolicyParser.TagsWithBracketContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterTags(AlertPolicyParser.TagsContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitTags(AlertPolicyParser.TagsContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterTag(AlertPolicyParser.TagContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitTag(AlertPolicyParser.TagContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterResource(AlertPolicyParser.ResourceContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitResource(AlertPolicyParser.ResourceContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterExpression(AlertPolicyParser.ExpressionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitExpression(AlertPolicyParser.ExpressionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterSubexpression(AlertPolicyParser.SubexpressionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitSubexpression(AlertPolicyParser.SubexpressionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterAggregationFunction(AlertPolicyParser.AggregationFunctionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitAggregationFunction(AlertPolicyParser.AggregationFunctionContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterRelationalOperator(AlertPolicyParser.RelationalOperatorContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitRelationalOperator(AlertPolicyParser.RelationalOperatorContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterLogicalOperator(AlertPolicyParser.LogicalOperatorContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitLogicalOperator(AlertPolicyParser.LogicalOperatorContext ctx) { }

	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	/**
	 * {@inheritDoc} <p>The default implementation does nothing.</p>
	 */
	@Override public void visitErrorNode(ErrorNode node) { }
}
