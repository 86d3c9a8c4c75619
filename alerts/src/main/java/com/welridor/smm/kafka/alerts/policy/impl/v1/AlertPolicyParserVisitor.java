package com.welridor.smm.kafka.alerts.policy.impl.v1;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link AlertPolicyParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface AlertPolicyParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#policy}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPolicy(AlertPolicyParser.PolicyContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#action}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAction(AlertPolicyParser.ActionContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#condition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCondition(AlertPolicyParser.ConditionContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#resourceExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResourceExpression(AlertPolicyParser.ResourceExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#expressionWithScope}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionWithScope(AlertPolicyParser.ExpressionWithScopeContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#scope}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScope(AlertPolicyParser.ScopeContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#tagsWithBracket}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTagsWithBracket(AlertPolicyParser.TagsWithBracketContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#tags}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTags(AlertPolicyParser.TagsContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#tag}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTag(AlertPolicyParser.TagContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#resource}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResource(AlertPolicyParser.ResourceContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(AlertPolicyParser.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#subexpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubexpression(AlertPolicyParser.SubexpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#aggregationFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAggregationFunction(AlertPolicyParser.AggregationFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#relationalOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRelationalOperator(AlertPolicyParser.RelationalOperatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link AlertPolicyParser#logicalOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLogicalOperator(AlertPolicyParser.LogicalOperatorContext ctx);
}
