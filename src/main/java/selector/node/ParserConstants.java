package selector.node;

/**
 * Token kinds of the selector grammar and their printable images, indexed by kind.
 * Kinds 1-4, 16 and 21-23 are skipped or private to the lexer and never reach the parser.
 */
interface ParserConstants {

    int EOF = 0;
    int AND = 5;
    int BETWEEN = 6;
    int IN = 7;
    int IS = 8;
    int LIKE = 9;
    int NOT = 10;
    int NULL = 11;
    int OR = 12;
    int ESCAPE = 13;
    int INTEGER_LITERAL = 14;
    int FLOATING_POINT_LITERAL = 15;
    int STRING_LITERAL = 17;
    int BOOLEAN_LITERAL = 18;
    int ESCAPE_CHAR = 19;
    int ID = 20;

    String[] tokenImage = {
        "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"",
        "\"AND\"", "\"BETWEEN\"", "\"IN\"", "\"IS\"", "\"LIKE\"", "\"NOT\"", "\"NULL\"", "\"OR\"", "\"ESCAPE\"",
        "<INTEGER_LITERAL>", "<FLOATING_POINT_LITERAL>", "<EXPONENT>", "<STRING_LITERAL>", "<BOOLEAN_LITERAL>",
        "<ESCAPE_CHAR>", "<ID>", "<LETTER>", "<DIGIT>", "\"\\f\"",
        "\"<\"", "\"<=\"", "\">\"", "\">=\"", "\"=\"", "\"<>\"", "\"(\"", "\")\"",
        "\"*\"", "\"/\"", "\"+\"", "\"-\"", "\",\"",
    };
}
