lexer grammar AlertPolicyLexer;

// Token types are read by number in the code: 3,4 = 'ALL','ANY'; 23,24 = 'AND','OR'; 26 = the tag name (no literal).
// Every set used by a parser rule is one contiguous run of token types (SimplifiedATNBuilder reads the first interval).

ALERT : 'ALERT' ;
IF : 'IF' ;
ALL : 'ALL' ;
ANY : 'ANY' ;
// resources: the names of com.welridor.smm.kafka.ResourceType
CLUSTER : 'CLUSTER' ;
BROKER : 'BROKER' ;
TOPIC : 'TOPIC' ;
PRODUCER : 'PRODUCER' ;
CONSUMER : 'CONSUMER' ;
CLUSTER_REPLICATION : 'CLUSTER_REPLICATION' ;
LATENCY : 'LATENCY' ;
WITH : 'WITH' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
// the quotes stay in the token text
TAG_VALUE : '"' ( ~["\\\r\n] | '\\' . )* '"' ;
EQ : '=' ;
NEQ : '!=' ;
GT : '>' ;
GTE : '>=' ;
LT : '<' ;
LTE : '<=' ;
AND : 'AND' ;
OR : 'OR' ;
ATTRIBUTE_VALUE : '-'? [0-9]+ ( '.' [0-9]+ )? | 'true' | 'false' ;
TAG : [a-z] [a-zA-Z0-9_]* ;
ATTRIBUTE : [A-Z] [A-Z0-9_]* ;
WS : [ \t\r\n]+ -> skip ;
