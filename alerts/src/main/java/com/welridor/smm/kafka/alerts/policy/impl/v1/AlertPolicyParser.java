// Generated from AlertPolicyParser.g4 by ANTLR 4.13.2
package com.welridor.smm.kafka.alerts.policy.impl.v1;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast", "CheckReturnValue", "this-escape"})
public class AlertPolicyParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.13.2", RuntimeMetaData.VERSION); }

	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	public static final int
		ALERT=1, IF=2, ALL=3, ANY=4, CLUSTER=5, BROKER=6, TOPIC=7, PRODUCER=8, 
		CONSUMER=9, CLUSTER_REPLICATION=10, LATENCY=11, WITH=12, LPAREN=13, RPAREN=14, 
		COMMA=15, TAG_VALUE=16, EQ=17, NEQ=18, GT=19, GTE=20, LT=21, LTE=22, AND=23, 
		OR=24, ATTRIBUTE_VALUE=25, TAG=26, ATTRIBUTE=27, WS=28;
	public static final int
		RULE_policy = 0, RULE_action = 1, RULE_condition = 2, RULE_resourceExpression = 3, 
		RULE_expressionWithScope = 4, RULE_scope = 5, RULE_tagsWithBracket = 6, 
		RULE_tags = 7, RULE_tag = 8, RULE_resource = 9, RULE_expression = 10, 
		RULE_subexpression = 11, RULE_aggregationFunction = 12, RULE_relationalOperator = 13, 
		RULE_logicalOperator = 14;
	private static String[] makeRuleNames() {
		return new String[] {
			"policy", "action", "condition", "resourceExpression", "expressionWithScope", 
			"scope", "tagsWithBracket", "tags", "tag", "resource", "expression", 
			"subexpression", "aggregationFunction", "relationalOperator", "logicalOperator"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
			null, "'ALERT'", "'IF'", "'ALL'", "'ANY'", "'CLUSTER'", "'BROKER'", "'TOPIC'", 
			"'PRODUCER'", "'CONSUMER'", "'CLUSTER_REPLICATION'", "'LATENCY'", "'WITH'", 
			"'('", "')'", "','", null, "'='", "'!='", "'>'", "'>='", "'<'", "'<='", 
			"'AND'", "'OR'"
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, "ALERT", "IF", "ALL", "ANY", "CLUSTER", "BROKER", "TOPIC", "PRODUCER", 
			"CONSUMER", "CLUSTER_REPLICATION", "LATENCY", "WITH", "LPAREN", "RPAREN", 
			"COMMA", "TAG_VALUE", "EQ", "NEQ", "GT", "GTE", "LT", "LTE", "AND", "OR", 
			"ATTRIBUTE_VALUE", "TAG", "ATTRIBUTE", "WS"
		};
	}
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}

	@Override
	public String getGrammarFileName() { return "AlertPolicyParser.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	public AlertPolicyParser(TokenStream input) {
		super(input);
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@SuppressWarnings("CheckReturnValue")
	public static class PolicyContext extends ParserRuleContext {
		public ActionContext action() {
			return getRuleContext(ActionContext.class,0);
		}
		public ConditionContext condition() {
			return getRuleContext(ConditionContext.class,0);
		}
		public TerminalNode EOF() { return getToken(AlertPolicyParser.EOF, 0); }
		public PolicyContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_policy; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterPolicy(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitPolicy(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitPolicy(this);
			else return visitor.visitChildren(this);
		}
	}

	public final PolicyContext policy() throws RecognitionException {
		PolicyContext _localctx = new PolicyContext(_ctx, getState());
		enterRule(_localctx, 0, RULE_policy);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(30);
			action();
			setState(31);
			condition();
			setState(32);
			match(EOF);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ActionContext extends ParserRuleContext {
		public TerminalNode ALERT() { return getToken(AlertPolicyParser.ALERT, 0); }
		public TerminalNode IF() { return getToken(AlertPolicyParser.IF, 0); }
		public ActionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_action; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterAction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitAction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitAction(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ActionContext action() throws RecognitionException {
		ActionContext _localctx = new ActionContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_action);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(34);
			match(ALERT);
			setState(35);
			match(IF);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ConditionContext extends ParserRuleContext {
		public TerminalNode LPAREN() { return getToken(AlertPolicyParser.LPAREN, 0); }
		public ResourceExpressionContext resourceExpression() {
			return getRuleContext(ResourceExpressionContext.class,0);
		}
		public TerminalNode RPAREN() { return getToken(AlertPolicyParser.RPAREN, 0); }
		public ConditionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_condition; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterCondition(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitCondition(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitCondition(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ConditionContext condition() throws RecognitionException {
		ConditionContext _localctx = new ConditionContext(_ctx, getState());
		enterRule(_localctx, 4, RULE_condition);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(37);
			match(LPAREN);
			setState(38);
			resourceExpression();
			setState(39);
			match(RPAREN);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ResourceExpressionContext extends ParserRuleContext {
		public List<ExpressionWithScopeContext> expressionWithScope() {
			return getRuleContexts(ExpressionWithScopeContext.class);
		}
		public ExpressionWithScopeContext expressionWithScope(int i) {
			return getRuleContext(ExpressionWithScopeContext.class,i);
		}
		public List<TerminalNode> WITH() { return getTokens(AlertPolicyParser.WITH); }
		public TerminalNode WITH(int i) {
			return getToken(AlertPolicyParser.WITH, i);
		}
		public ResourceExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_resourceExpression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterResourceExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitResourceExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitResourceExpression(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ResourceExpressionContext resourceExpression() throws RecognitionException {
		ResourceExpressionContext _localctx = new ResourceExpressionContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_resourceExpression);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(41);
			expressionWithScope();
			setState(46);
			_errHandler.sync(this);
			_la = _input.LA(1);
			while (_la==WITH) {
				{
				{
				setState(42);
				match(WITH);
				setState(43);
				expressionWithScope();
				}
				}
				setState(48);
				_errHandler.sync(this);
				_la = _input.LA(1);
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ExpressionWithScopeContext extends ParserRuleContext {
		public ScopeContext scope() {
			return getRuleContext(ScopeContext.class,0);
		}
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public ExpressionWithScopeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_expressionWithScope; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterExpressionWithScope(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitExpressionWithScope(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitExpressionWithScope(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ExpressionWithScopeContext expressionWithScope() throws RecognitionException {
		ExpressionWithScopeContext _localctx = new ExpressionWithScopeContext(_ctx, getState());
		enterRule(_localctx, 8, RULE_expressionWithScope);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(49);
			scope();
			setState(50);
			expression(0);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ScopeContext extends ParserRuleContext {
		public ResourceContext resource() {
			return getRuleContext(ResourceContext.class,0);
		}
		public AggregationFunctionContext aggregationFunction() {
			return getRuleContext(AggregationFunctionContext.class,0);
		}
		public TagsWithBracketContext tagsWithBracket() {
			return getRuleContext(TagsWithBracketContext.class,0);
		}
		public ScopeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_scope; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterScope(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitScope(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitScope(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ScopeContext scope() throws RecognitionException {
		ScopeContext _localctx = new ScopeContext(_ctx, getState());
		enterRule(_localctx, 10, RULE_scope);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(53);
			_errHandler.sync(this);
			_la = _input.LA(1);
			if (_la==ALL || _la==ANY) {
				{
				setState(52);
				aggregationFunction();
				}
			}

			setState(55);
			resource();
			setState(57);
			_errHandler.sync(this);
			_la = _input.LA(1);
			if (_la==LPAREN) {
				{
				setState(56);
				tagsWithBracket();
				}
			}

			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class TagsWithBracketContext extends ParserRuleContext {
		public TerminalNode LPAREN() { return getToken(AlertPolicyParser.LPAREN, 0); }
		public TagsContext tags() {
			return getRuleContext(TagsContext.class,0);
		}
		public TerminalNode RPAREN() { return getToken(AlertPolicyParser.RPAREN, 0); }
		public TagsWithBracketContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_tagsWithBracket; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterTagsWithBracket(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitTagsWithBracket(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitTagsWithBracket(this);
			else return visitor.visitChildren(this);
		}
	}

	public final TagsWithBracketContext tagsWithBracket() throws RecognitionException {
		TagsWithBracketContext _localctx = new TagsWithBracketContext(_ctx, getState());
		enterRule(_localctx, 12, RULE_tagsWithBracket);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(59);
			match(LPAREN);
			setState(60);
			tags();
			setState(61);
			match(RPAREN);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class TagsContext extends ParserRuleContext {
		public List<TagContext> tag() {
			return getRuleContexts(TagContext.class);
		}
		public TagContext tag(int i) {
			return getRuleContext(TagContext.class,i);
		}
		public List<TerminalNode> COMMA() { return getTokens(AlertPolicyParser.COMMA); }
		public TerminalNode COMMA(int i) {
			return getToken(AlertPolicyParser.COMMA, i);
		}
		public TagsContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_tags; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterTags(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitTags(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitTags(this);
			else return visitor.visitChildren(this);
		}
	}

	public final TagsContext tags() throws RecognitionException {
		TagsContext _localctx = new TagsContext(_ctx, getState());
		enterRule(_localctx, 14, RULE_tags);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(63);
			tag();
			setState(68);
			_errHandler.sync(this);
			_la = _input.LA(1);
			while (_la==COMMA) {
				{
				{
				setState(64);
				match(COMMA);
				setState(65);
				tag();
				}
				}
				setState(70);
				_errHandler.sync(this);
				_la = _input.LA(1);
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class TagContext extends ParserRuleContext {
		public TerminalNode TAG() { return getToken(AlertPolicyParser.TAG, 0); }
		public TerminalNode EQ() { return getToken(AlertPolicyParser.EQ, 0); }
		public TerminalNode TAG_VALUE() { return getToken(AlertPolicyParser.TAG_VALUE, 0); }
		public TagContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_tag; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterTag(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitTag(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitTag(this);
			else return visitor.visitChildren(this);
		}
	}

	public final TagContext tag() throws RecognitionException {
		TagContext _localctx = new TagContext(_ctx, getState());
		enterRule(_localctx, 16, RULE_tag);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(71);
			match(TAG);
			setState(72);
			match(EQ);
			setState(73);
			match(TAG_VALUE);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ResourceContext extends ParserRuleContext {
		public TerminalNode CLUSTER() { return getToken(AlertPolicyParser.CLUSTER, 0); }
		public TerminalNode BROKER() { return getToken(AlertPolicyParser.BROKER, 0); }
		public TerminalNode TOPIC() { return getToken(AlertPolicyParser.TOPIC, 0); }
		public TerminalNode PRODUCER() { return getToken(AlertPolicyParser.PRODUCER, 0); }
		public TerminalNode CONSUMER() { return getToken(AlertPolicyParser.CONSUMER, 0); }
		public TerminalNode CLUSTER_REPLICATION() { return getToken(AlertPolicyParser.CLUSTER_REPLICATION, 0); }
		public TerminalNode LATENCY() { return getToken(AlertPolicyParser.LATENCY, 0); }
		public ResourceContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_resource; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterResource(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitResource(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitResource(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ResourceContext resource() throws RecognitionException {
		ResourceContext _localctx = new ResourceContext(_ctx, getState());
		enterRule(_localctx, 18, RULE_resource);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(75);
			_la = _input.LA(1);
			if ( !((((_la) & ~0x3f) == 0 && ((1L << _la) & 4064L) != 0)) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ExpressionContext extends ParserRuleContext {
		public ExpressionContext left;
		public LogicalOperatorContext middle;
		public ExpressionContext right;
		public SubexpressionContext subexpression() {
			return getRuleContext(SubexpressionContext.class,0);
		}
		public List<ExpressionContext> expression() {
			return getRuleContexts(ExpressionContext.class);
		}
		public ExpressionContext expression(int i) {
			return getRuleContext(ExpressionContext.class,i);
		}
		public LogicalOperatorContext logicalOperator() {
			return getRuleContext(LogicalOperatorContext.class,0);
		}
		public ExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_expression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitExpression(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ExpressionContext expression() throws RecognitionException {
		return expression(0);
	}

	private ExpressionContext expression(int _p) throws RecognitionException {
		ParserRuleContext _parentctx = _ctx;
		int _parentState = getState();
		ExpressionContext _localctx = new ExpressionContext(_ctx, _parentState);
		ExpressionContext _prevctx = _localctx;
		int _startState = 20;
		enterRecursionRule(_localctx, 20, RULE_expression, _p);
		try {
			int _alt;
			enterOuterAlt(_localctx, 1);
			{
			{
			setState(78);
			subexpression();
			}
			_ctx.stop = _input.LT(-1);
			setState(86);
			_errHandler.sync(this);
			_alt = getInterpreter().adaptivePredict(_input,4,_ctx);
			while ( _alt!=2 && _alt!=org.antlr.v4.runtime.atn.ATN.INVALID_ALT_NUMBER ) {
				if ( _alt==1 ) {
					if ( _parseListeners!=null ) triggerExitRuleEvent();
					_prevctx = _localctx;
					{
					{
					_localctx = new ExpressionContext(_parentctx, _parentState);
					_localctx.left = _prevctx;
					pushNewRecursionContext(_localctx, _startState, RULE_expression);
					setState(80);
					if (!(precpred(_ctx, 1))) throw new FailedPredicateException(this, "precpred(_ctx, 1)");
					setState(81);
					((ExpressionContext)_localctx).middle = logicalOperator();
					setState(82);
					((ExpressionContext)_localctx).right = expression(2);
					}
					} 
				}
				setState(88);
				_errHandler.sync(this);
				_alt = getInterpreter().adaptivePredict(_input,4,_ctx);
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			unrollRecursionContexts(_parentctx);
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class SubexpressionContext extends ParserRuleContext {
		public Token left;
		public RelationalOperatorContext middle;
		public Token right;
		public List<TerminalNode> ATTRIBUTE() { return getTokens(AlertPolicyParser.ATTRIBUTE); }
		public TerminalNode ATTRIBUTE(int i) {
			return getToken(AlertPolicyParser.ATTRIBUTE, i);
		}
		public RelationalOperatorContext relationalOperator() {
			return getRuleContext(RelationalOperatorContext.class,0);
		}
		public TerminalNode ATTRIBUTE_VALUE() { return getToken(AlertPolicyParser.ATTRIBUTE_VALUE, 0); }
		public SubexpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_subexpression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterSubexpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitSubexpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitSubexpression(this);
			else return visitor.visitChildren(this);
		}
	}

	public final SubexpressionContext subexpression() throws RecognitionException {
		SubexpressionContext _localctx = new SubexpressionContext(_ctx, getState());
		enterRule(_localctx, 22, RULE_subexpression);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(89);
			((SubexpressionContext)_localctx).left = match(ATTRIBUTE);
			setState(90);
			((SubexpressionContext)_localctx).middle = relationalOperator();
			setState(91);
			((SubexpressionContext)_localctx).right = _input.LT(1);
			_la = _input.LA(1);
			if ( !(_la==ATTRIBUTE_VALUE || _la==ATTRIBUTE) ) {
				((SubexpressionContext)_localctx).right = (Token)_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class AggregationFunctionContext extends ParserRuleContext {
		public TerminalNode ALL() { return getToken(AlertPolicyParser.ALL, 0); }
		public TerminalNode ANY() { return getToken(AlertPolicyParser.ANY, 0); }
		public AggregationFunctionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_aggregationFunction; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterAggregationFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitAggregationFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitAggregationFunction(this);
			else return visitor.visitChildren(this);
		}
	}

	public final AggregationFunctionContext aggregationFunction() throws RecognitionException {
		AggregationFunctionContext _localctx = new AggregationFunctionContext(_ctx, getState());
		enterRule(_localctx, 24, RULE_aggregationFunction);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(93);
			_la = _input.LA(1);
			if ( !(_la==ALL || _la==ANY) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class RelationalOperatorContext extends ParserRuleContext {
		public TerminalNode EQ() { return getToken(AlertPolicyParser.EQ, 0); }
		public TerminalNode NEQ() { return getToken(AlertPolicyParser.NEQ, 0); }
		public TerminalNode GT() { return getToken(AlertPolicyParser.GT, 0); }
		public TerminalNode GTE() { return getToken(AlertPolicyParser.GTE, 0); }
		public TerminalNode LT() { return getToken(AlertPolicyParser.LT, 0); }
		public TerminalNode LTE() { return getToken(AlertPolicyParser.LTE, 0); }
		public RelationalOperatorContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_relationalOperator; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterRelationalOperator(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitRelationalOperator(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitRelationalOperator(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RelationalOperatorContext relationalOperator() throws RecognitionException {
		RelationalOperatorContext _localctx = new RelationalOperatorContext(_ctx, getState());
		enterRule(_localctx, 26, RULE_relationalOperator);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(95);
			_la = _input.LA(1);
			if ( !((((_la) & ~0x3f) == 0 && ((1L << _la) & 8257536L) != 0)) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class LogicalOperatorContext extends ParserRuleContext {
		public TerminalNode AND() { return getToken(AlertPolicyParser.AND, 0); }
		public TerminalNode OR() { return getToken(AlertPolicyParser.OR, 0); }
		public LogicalOperatorContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_logicalOperator; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).enterLogicalOperator(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof AlertPolicyParserListener ) ((AlertPolicyParserListener)listener).exitLogicalOperator(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof AlertPolicyParserVisitor ) return ((AlertPolicyParserVisitor<? extends T>)visitor).visitLogicalOperator(this);
			else return visitor.visitChildren(this);
		}
	}

	public final LogicalOperatorContext logicalOperator() throws RecognitionException {
		LogicalOperatorContext _localctx = new LogicalOperatorContext(_ctx, getState());
		enterRule(_localctx, 28, RULE_logicalOperator);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(97);
			_la = _input.LA(1);
			if ( !(_la==AND || _la==OR) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	public boolean sempred(RuleContext _localctx, int ruleIndex, int predIndex) {
		switch (ruleIndex) {
		case 10:
			return expression_sempred((ExpressionContext)_localctx, predIndex);
		}
		return true;
	}
	private boolean expression_sempred(ExpressionContext _localctx, int predIndex) {
		switch (predIndex) {
		case 0:
			return precpred(_ctx, 1);
		}
		return true;
	}

	public static final String _serializedATN =
		"\u0004\u0001\u001cd\u0002\u0000\u0007\u0000\u0002\u0001\u0007\u0001\u0002"+
		"\u0002\u0007\u0002\u0002\u0003\u0007\u0003\u0002\u0004\u0007\u0004\u0002"+
		"\u0005\u0007\u0005\u0002\u0006\u0007\u0006\u0002\u0007\u0007\u0007\u0002"+
		"\b\u0007\b\u0002\t\u0007\t\u0002\n\u0007\n\u0002\u000b\u0007\u000b\u0002"+
		"\f\u0007\f\u0002\r\u0007\r\u0002\u000e\u0007\u000e\u0001\u0000\u0001\u0000"+
		"\u0001\u0000\u0001\u0000\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0002"+
		"\u0001\u0002\u0001\u0002\u0001\u0002\u0001\u0003\u0001\u0003\u0001\u0003"+
		"\u0005\u0003-\b\u0003\n\u0003\f\u00030\t\u0003\u0001\u0004\u0001\u0004"+
		"\u0001\u0004\u0001\u0005\u0003\u00056\b\u0005\u0001\u0005\u0001\u0005"+
		"\u0003\u0005:\b\u0005\u0001\u0006\u0001\u0006\u0001\u0006\u0001\u0006"+
		"\u0001\u0007\u0001\u0007\u0001\u0007\u0005\u0007C\b\u0007\n\u0007\f\u0007"+
		"F\t\u0007\u0001\b\u0001\b\u0001\b\u0001\b\u0001\t\u0001\t\u0001\n\u0001"+
		"\n\u0001\n\u0001\n\u0001\n\u0001\n\u0001\n\u0005\nU\b\n\n\n\f\nX\t\n\u0001"+
		"\u000b\u0001\u000b\u0001\u000b\u0001\u000b\u0001\f\u0001\f\u0001\r\u0001"+
		"\r\u0001\u000e\u0001\u000e\u0001\u000e\u0000\u0001\u0014\u000f\u0000\u0002"+
		"\u0004\u0006\b\n\f\u000e\u0010\u0012\u0014\u0016\u0018\u001a\u001c\u0000"+
		"\u0005\u0001\u0000\u0005\u000b\u0002\u0000\u0019\u0019\u001b\u001b\u0001"+
		"\u0000\u0003\u0004\u0001\u0000\u0011\u0016\u0001\u0000\u0017\u0018Y\u0000"+
		"\u001e\u0001\u0000\u0000\u0000\u0002\"\u0001\u0000\u0000\u0000\u0004%"+
		"\u0001\u0000\u0000\u0000\u0006)\u0001\u0000\u0000\u0000\b1\u0001\u0000"+
		"\u0000\u0000\n5\u0001\u0000\u0000\u0000\f;\u0001\u0000\u0000\u0000\u000e"+
		"?\u0001\u0000\u0000\u0000\u0010G\u0001\u0000\u0000\u0000\u0012K\u0001"+
		"\u0000\u0000\u0000\u0014M\u0001\u0000\u0000\u0000\u0016Y\u0001\u0000\u0000"+
		"\u0000\u0018]\u0001\u0000\u0000\u0000\u001a_\u0001\u0000\u0000\u0000\u001c"+
		"a\u0001\u0000\u0000\u0000\u001e\u001f\u0003\u0002\u0001\u0000\u001f \u0003"+
		"\u0004\u0002\u0000 !\u0005\u0000\u0000\u0001!\u0001\u0001\u0000\u0000"+
		"\u0000\"#\u0005\u0001\u0000\u0000#$\u0005\u0002\u0000\u0000$\u0003\u0001"+
		"\u0000\u0000\u0000%&\u0005\r\u0000\u0000&\'\u0003\u0006\u0003\u0000\'"+
		"(\u0005\u000e\u0000\u0000(\u0005\u0001\u0000\u0000\u0000).\u0003\b\u0004"+
		"\u0000*+\u0005\f\u0000\u0000+-\u0003\b\u0004\u0000,*\u0001\u0000\u0000"+
		"\u0000-0\u0001\u0000\u0000\u0000.,\u0001\u0000\u0000\u0000./\u0001\u0000"+
		"\u0000\u0000/\u0007\u0001\u0000\u0000\u00000.\u0001\u0000\u0000\u0000"+
		"12\u0003\n\u0005\u000023\u0003\u0014\n\u00003\t\u0001\u0000\u0000\u0000"+
		"46\u0003\u0018\f\u000054\u0001\u0000\u0000\u000056\u0001\u0000\u0000\u0000"+
		"67\u0001\u0000\u0000\u000079\u0003\u0012\t\u00008:\u0003\f\u0006\u0000"+
		"98\u0001\u0000\u0000\u00009:\u0001\u0000\u0000\u0000:\u000b\u0001\u0000"+
		"\u0000\u0000;<\u0005\r\u0000\u0000<=\u0003\u000e\u0007\u0000=>\u0005\u000e"+
		"\u0000\u0000>\r\u0001\u0000\u0000\u0000?D\u0003\u0010\b\u0000@A\u0005"+
		"\u000f\u0000\u0000AC\u0003\u0010\b\u0000B@\u0001\u0000\u0000\u0000CF\u0001"+
		"\u0000\u0000\u0000DB\u0001\u0000\u0000\u0000DE\u0001\u0000\u0000\u0000"+
		"E\u000f\u0001\u0000\u0000\u0000FD\u0001\u0000\u0000\u0000GH\u0005\u001a"+
		"\u0000\u0000HI\u0005\u0011\u0000\u0000IJ\u0005\u0010\u0000\u0000J\u0011"+
		"\u0001\u0000\u0000\u0000KL\u0007\u0000\u0000\u0000L\u0013\u0001\u0000"+
		"\u0000\u0000MN\u0006\n\uffff\uffff\u0000NO\u0003\u0016\u000b\u0000OV\u0001"+
		"\u0000\u0000\u0000PQ\n\u0001\u0000\u0000QR\u0003\u001c\u000e\u0000RS\u0003"+
		"\u0014\n\u0002SU\u0001\u0000\u0000\u0000TP\u0001\u0000\u0000\u0000UX\u0001"+
		"\u0000\u0000\u0000VT\u0001\u0000\u0000\u0000VW\u0001\u0000\u0000\u0000"+
		"W\u0015\u0001\u0000\u0000\u0000XV\u0001\u0000\u0000\u0000YZ\u0005\u001b"+
		"\u0000\u0000Z[\u0003\u001a\r\u0000[\\\u0007\u0001\u0000\u0000\\\u0017"+
		"\u0001\u0000\u0000\u0000]^\u0007\u0002\u0000\u0000^\u0019\u0001\u0000"+
		"\u0000\u0000_`\u0007\u0003\u0000\u0000`\u001b\u0001\u0000\u0000\u0000"+
		"ab\u0007\u0004\u0000\u0000b\u001d\u0001\u0000\u0000\u0000\u0005.59DV";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}