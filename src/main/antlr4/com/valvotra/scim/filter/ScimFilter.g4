/*
 * SCIM 2.0 filters (RFC 7644, 3.4.2.2) and PATCH paths (3.5.2). Operators, keywords and attribute
 * names are case-insensitive.
 */
grammar ScimFilter;

options { caseInsensitive = true; }

filter
    : expr EOF
    ;

// Empty, "userName", "name.givenName", "members[value eq \"id\"]", "emails[type eq \"work\"].value",
// each optionally prefixed with a schema URN.
patchPath
    : (attrPath ('[' expr ']' ('.' ATTRNAME)?)?)? EOF
    ;

expr
    : NOT '(' expr ')'                  # notExpr
    | attrPath PR                       # presentExpr
    | attrPath OPERATOR CRITERIA        # operatorExpr
    | attrPath '[' expr ']'             # attrFilterExpr
    | expr AND expr                     # andExpr
    | expr OR expr                      # orExpr
    ;

attrPath
    : SCHEMA? ATTRNAME ('.' ATTRNAME)?
    ;

OPERATOR : 'eq' | 'ne' | 'co' | 'sw' | 'ew' | 'gt' | 'lt' | 'ge' | 'le' ;
PR : 'pr' ;
AND : 'and' ;
OR : 'or' ;
NOT : 'not' ;

CRITERIA
    : '"' (~["\\] | '\\' .)* '"'
    | 'true'
    | 'false'
    | 'null'
    | '-'? [0-9]+ ('.' [0-9]+)?
    ;

// A schema URN ends at its last colon, e.g. "urn:ietf:params:scim:schemas:core:2.0:User:".
SCHEMA : 'urn:' ([a-z0-9._-]+ ':')+ ;

ATTRNAME : [a-z$_] [a-z0-9$_-]* ;

WS : [ \t\r\n]+ -> skip ;
