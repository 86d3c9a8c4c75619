package com.welridor.smm.kafka.alerts.policy.impl.v1;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link AlertPolicyParser}.
 */
public interface AlertPolicyParserListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#policy}.
	 * @param ctx the parse tree
	 */
	void enterPolicy(AlertPolicyParser.PolicyContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#policy}.
	 * @param ctx the parse tree
	 */
	void exitPolicy(AlertPolicyParser.PolicyContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#action}.
	 * @param ctx the parse tree
	 */
	void enterAction(AlertPolicyParser.ActionContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#action}.
	 * @param ctx the parse tree
	 */
	void exitAction(AlertPolicyParser.ActionContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#condition}.
	 * @param ctx the parse tree
	 */
	void enterCondition(AlertPolicyParser.ConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#condition}.
	 * @param ctx the parse tree
	 */
	void exitCondition(AlertPolicyParser.ConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#resourceExpression}.
	 * @param ctx the parse tree
	 */
	void enterResourceExpression(AlertPolicyParser.ResourceExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#resourceExpression}.
	 * @param ctx the parse tree
	 */
	void exitResourceExpression(AlertPolicyParser.ResourceExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#expressionWithScope}.
	 * @param ctx the parse tree
	 */
	void enterExpressionWithScope(AlertPolicyParser.ExpressionWithScopeContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#expressionWithScope}.
	 * @param ctx the parse tree
	 */
	void exitExpressionWithScope(AlertPolicyParser.ExpressionWithScopeContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#scope}.
	 * @param ctx the parse tree
	 */
	void enterScope(AlertPolicyParser.ScopeContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#scope}.
	 * @param ctx the parse tree
	 */
	void exitScope(AlertPolicyParser.ScopeContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#tagsWithBracket}.
	 * @param ctx the parse tree
	 */
	void enterTagsWithBracket(AlertPolicyParser.TagsWithBracketContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#tagsWithBracket}.
	 * @param ctx the parse tree
	 */
	void exitTagsWithBracket(AlertPolicyParser.TagsWithBracketContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#tags}.
	 * @param ctx the parse tree
	 */
	void enterTags(AlertPolicyParser.TagsContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#tags}.
	 * @param ctx the parse tree
	 */
	void exitTags(AlertPolicyParser.TagsContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#tag}.
	 * @param ctx the parse tree
	 */
	void enterTag(AlertPolicyParser.TagContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#tag}.
	 * @param ctx the parse tree
	 */
	void exitTag(AlertPolicyParser.TagContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#resource}.
	 * @param ctx the parse tree
	 */
	void enterResource(AlertPolicyParser.ResourceContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#resource}.
	 * @param ctx the parse tree
	 */
	void exitResource(AlertPolicyParser.ResourceContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(AlertPolicyParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(AlertPolicyParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#subexpression}.
	 * @param ctx the parse tree
	 */
	void enterSubexpression(AlertPolicyParser.SubexpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#subexpression}.
	 * @param ctx the parse tree
	 */
	void exitSubexpression(AlertPolicyParser.SubexpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#aggregationFunction}.
	 * @param ctx the parse tree
	 */
	void enterAggregationFunction(AlertPolicyParser.AggregationFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#aggregationFunction}.
	 * @param ctx the parse tree
	 */
	void exitAggregationFunction(AlertPolicyParser.AggregationFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#relationalOperator}.
	 * @param ctx the parse tree
	 */
	void enterRelationalOperator(AlertPolicyParser.RelationalOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#relationalOperator}.
	 * @param ctx the parse tree
	 */
	void exitRelationalOperator(AlertPolicyParser.RelationalOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link AlertPolicyParser#logicalOperator}.
	 * @param ctx the parse tree
	 */
	void enterLogicalOperator(AlertPolicyParser.LogicalOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link AlertPolicyParser#logicalOperator}.
	 * @param ctx the parse tree
	 */
	void exitLogicalOperator(AlertPolicyParser.LogicalOperatorContext ctx);
}
