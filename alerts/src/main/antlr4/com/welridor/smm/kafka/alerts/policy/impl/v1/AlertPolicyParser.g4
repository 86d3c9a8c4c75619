parser grammar AlertPolicyParser;

options { tokenVocab = AlertPolicyLexer; }

// Rule indexes are read in the code (0, 1, 8, 9, 11, 12, 13, 14): keep the order.

policy : action condition EOF ;

action : ALERT IF ;

condition : LPAREN resourceExpression RPAREN ;

resourceExpression : expressionWithScope ( WITH expressionWithScope )* ;

expressionWithScope : scope expression ;

scope : aggregationFunction? resource tagsWithBracket? ;

tagsWithBracket : LPAREN tags RPAREN ;

tags : tag ( COMMA tag )* ;

tag : TAG EQ TAG_VALUE ;

resource : CLUSTER | BROKER | TOPIC | PRODUCER | CONSUMER | CLUSTER_REPLICATION | LATENCY ;

expression
    : subexpression
    | left=expression middle=logicalOperator right=expression
    ;

subexpression : left=ATTRIBUTE middle=relationalOperator right=( ATTRIBUTE_VALUE | ATTRIBUTE ) ;

aggregationFunction : ALL | ANY ;

relationalOperator : EQ | NEQ | GT | GTE | LT | LTE ;

logicalOperator : AND | OR ;
