/*
 * Parses a SQL-like selector condition by recursive descent and produces two results at once: a
 * tree of condition nodes built on the shared tracker, and a normalized text of the condition
 * returned up the call chain. parseConditionalExpr is the entry point; it descends through OR,
 * AND, NOT, primary-condition, comparison, arithmetic and literal levels. Each level peeks at the
 * cached nextKind and takes tokens with consumeToken. Where one token cannot pick a branch, a
 * lookaheadX method runs the matching scanX matcher over the linked token chain without consuming
 * anything. On a mismatch, generateParseError combines lastGeneration, the expected-kind masks and
 * a replay of the recorded lookaheads into the expected token sequences of a QueueException.
 */
package selector.node;

import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Parser for SQL-like selector conditions. It builds the condition nodes on the
 * tracker and returns the normalized condition text.
 */
class SqlConditionParser implements DebugHook, ParserConstants {
    /**
     * Receives every node this parser creates. A node is pushed before its children are parsed and
     * closed by one of the pop forms once they are, so the order of tracker calls follows the
     * nesting of parse calls. reInit resets the tracker; the constructors leave the field's
     * initial instance as it is.
     */
    protected LookaheadTracker tracker = new LookaheadTracker();
    /**
     * When true, every parse method prints an entry line and its partial results to standard
     * output; setDebug changes it.
     */
    boolean debug = false;
    /**
     * Parses NOT-expressions joined by AND, left to right, and returns their texts joined with "
     * AND ". For each AND, an AndNode is pushed before the right operand and closed with the
     * argument 2 once that operand has parsed. Example: tokens for x = 1 AND y = 2 return "x = 1
     * AND y = 2".
     */
    public final String parseAndExpr() throws QueueException {
        String prefix  = new String("");
        if(this.debug)System.out.println("---> IMAndExpr");
        String tmp1 = parseNotExpr();
        if(this.debug)System.out.println("IMNotExpr---> " + tmp1);
        prefix = prefix + tmp1;
        while (true) {
            // Reads the kind of the next token without consuming it. nextKind keeps that value
            // until a token is consumed, so repeated checks at the same position do not ask the
            // token manager again.
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
            case 5:
                this.consumeToken(5);
                if(this.debug)System.out.println("AND");
                prefix = prefix + " AND ";
                // The node is pushed before the right operand, so nodes built while parsing that
                // operand are created while it is open; unmarked3 records that it has not been
                // closed yet.
                AndNode node2 = new AndNode(1);
                tracker.push(node2);
                boolean unmarked3 = true;
                try {
                    tmp1 = parseNotExpr();
                } catch (Throwable t) {
                // On failure, a node that is still open is popped with the one-argument form, and
                // popNoRestore is used if it was already closed. Clearing unmarked3 here keeps the
                // finally block from popping the same node a second time.
                if (unmarked3) {
                    tracker.pop(node2);
                    unmarked3 = false;
                } else {
                    tracker.popNoRestore();
                }
                // The try body declares only QueueException, so these casts rethrow the caught
                // throwable under its own type instead of wrapping it.
                if (t instanceof QueueException)
                    throw (QueueException)t;
                else if (t instanceof RuntimeException)
                    throw (RuntimeException)t;
                else
                    throw (Error)t;
                } finally {
                // On normal completion the AndNode is closed here, with the argument 2, only after
                // its right operand has been parsed.
                if (unmarked3) {
                    tracker.pop( node2, 2);
                }
                }
                if(this.debug)System.out.println("IMNotExpr---> " + tmp1);
                prefix = prefix + tmp1;
                break;
            default:
                // Records that this choice point was tried at the current token. If a parse error
                // is raised before another token is consumed, generateParseError adds this point's
                // expected kinds to the report.
                lastGeneration[0] = this.generation;
                return prefix;
            }
        }
    }

    /**
     * Parses product expressions joined by + or -, left-associatively, and returns them with " + "
     * or " - " between. Each operator pushes an AddNode or SubtractNode before its right operand
     * and closes it with 2 afterwards. Example: 1 + 2 * 3 - x returns "1 + 2 * 3 - x"; the
     * multiplication is parsed inside the second product expression.
     */
    public final String parseArithmExpr() throws QueueException {
        String prefix  = new String("");
        if(this.debug)System.out.println("---> IMArithmExpr");
        String tmp4 = parseProductExpr();
        if(this.debug)System.out.println("IMProductExpr---> " + tmp4);
        prefix = prefix + tmp4;
        while (true) {
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
            case 34: case 35:
                // Kinds 34 and 35 only open this branch. The two-token lookaheads then confirm,
                // before anything is consumed, that the operator is followed by a token that can
                // begin a product expression.
                if(lookaheadPlus(2)){
                    this.consumeToken(34);
                    if(this.debug)System.out.println("PLUS");
                    prefix = prefix + " + ";
                    AddNode node5 = new AddNode(2);
                    tracker.push(node5);
                    boolean unmarked6 = true;
                    try {
                        tmp4 = parseProductExpr();
                    } catch (Throwable t) {
                    if (unmarked6) {
                        tracker.pop(node5);
                        unmarked6 = false;
                    } else {
                        tracker.popNoRestore();
                    }
                    // The body declares only QueueException, so the casts hand the caught
                    // throwable on under its own type.
                    if (t instanceof QueueException) {
                        throw (QueueException)t;
                    } else if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
                    } else {
                        throw (Error)t;
                    }
                    } finally {
                    // The AddNode is closed with 2 here, after the right operand, unless the catch
                    // block already popped it.
                    if (unmarked6) {
                        tracker.pop( node5, 2);
                    }
                    }
                    if(this.debug)System.out.println("IMProductExpr---> " + tmp4);
                    prefix = prefix + tmp4;
                } else if(lookaheadMinus(2)){
                    this.consumeToken(35);
                    if(this.debug)System.out.println("MINUS");
                    prefix = prefix + " - ";
                    SubtractNode node7 = new SubtractNode(3);
                    tracker.push(node7);
                    boolean unmarked8 = true;
                    try {
                        tmp4 = parseProductExpr();
                    } catch (Throwable t) {
                    if (unmarked8) {
                        tracker.pop(node7);
                        unmarked8 = false;
                    } else {
                        tracker.popNoRestore();
                    }
                    if (t instanceof QueueException)
                        throw (QueueException)t;
                    else if (t instanceof RuntimeException)
                        throw (RuntimeException)t;
                    else
                        throw (Error)t;
                    } finally {
                    // Normal-path close of the SubtractNode with 2; skipped when the catch block
                    // has already popped it.
                    if (unmarked8) {
                        tracker.pop( node7, 2);
                    }
                    }
                    if(this.debug)System.out.println("IMProductExpr---> " + tmp4);
                    prefix = prefix + tmp4;
                } else {
                    // Neither lookahead confirmed an operator. consumeToken(-1) builds and throws
                    // the parse error from the recorded expectations when the next token's kind
                    // differs from -1; the plain QueueException after it is thrown only if that
                    // call returns.
                    this.consumeToken(-1);
                    if (true) throw new QueueException();
                }
                break;
            default:
                // Loop exit: no + or - follows, so the choice point is recorded for error
                // reporting and the text built so far is returned.
                lastGeneration[1] = this.generation;
                return prefix;
            }
        }
    }

    /**
     * Parses one integer (kind 14) or floating-point (kind 15) literal into an IntLiteralNode or
     * FloatLiteralNode and returns the token image unchanged, e.g. "42" for 42. Any other kind is
     * a parse error.
     */
    public final String parseArithmLiteral() throws QueueException {
        String prefix = new String("");
        Token tok9, tok10; 
        if(this.debug)System.out.println("---> IMArithmLiteral");
        String retVal = null;
        int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 14:
            IntLiteralNode node11 = new IntLiteralNode(4);
            tracker.push(node11);
            boolean unmarked = true;
            try {
                tok9 = consumeToken(14);
                // The node is closed right after its token is consumed and only then given the
                // token image. unmarked is cleared first so the finally block does not close it
                // again.
                unmarked = false; tracker.pop( node11, true);
                node11.setValue(tok9.image);
                if(this.debug)System.out.println("INTEGER_LITERAL---> " + tok9.image);
                prefix = prefix + tok9.image;
                retVal = prefix;
            } finally {
                // Runs only when consumeToken threw; the pushed node is still closed with the same
                // form before the exception leaves the method.
                if (unmarked) {
                    tracker.pop( node11, true);
                }
            }
            break;
        case 15:
            FloatLiteralNode node12 = new FloatLiteralNode(5);
            tracker.push(node12);
            boolean unmarked13 = true;
            try {
                tok10 = consumeToken(15);
                // Same close-then-set order as the integer case, applied to the FloatLiteralNode.
                unmarked13 = false; tracker.pop( node12, true);
                node12.setValue(tok10.image);
                if(this.debug)System.out.println("FLOATIN_POINT_LITERAL---> " + tok10.image);
                prefix = prefix + tok10.image;
                retVal = prefix;
            } finally {
                if (unmarked13) {
                    tracker.pop( node12, true);
                }
            }
            break;
        default:
            // Neither literal kind is next. The choice point is recorded so the error lists what
            // was expected here, then the error is raised.
            lastGeneration[2] = this.generation;
            this.consumeToken(-1);
            if (true) throw new QueueException();
        }
        return retVal;
    }

    /**
     * Parses arith [NOT] BETWEEN arith AND arith under a single BetweenNode that is open while all
     * three operands are parsed. Example: a NOT BETWEEN 1 AND 5 returns "a NOT BETWEEN 1 AND 5"
     * and calls setNot(true). The AND inside the clause is consumed directly with consumeToken(5),
     * so parseAndExpr never sees it.
     */
    public final String parseBetweenClause() throws QueueException {
        BetweenNode node14 = new BetweenNode(6);
        tracker.push(node14);
        boolean unmarked15 = true;
        String prefix = new String("");
        String tmp16;
        String tmp17;
        if(this.debug)System.out.println("---> IMBetweenClause");
        try {
            String tmp1 = parseArithmExpr();
            if(this.debug)System.out.println("IMArithmExpr---> " + tmp1);
            prefix = prefix + tmp1;
            // Optional NOT between the tested value and BETWEEN; if it is absent, the choice point
            // is recorded and parsing goes on to BETWEEN.
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
            case 10:
                this.consumeToken(10);
                node14.setNot(true);
                if(this.debug)System.out.println("---> NOT");
                prefix = prefix + " NOT";
                break;
            default:
                lastGeneration[3] = this.generation;
            }
            // BETWEEN is required. If it is missing, consumeToken throws, and the catch block
            // below pops the still-open BetweenNode.
            this.consumeToken(6);
            if(this.debug)System.out.println("---> BETWEEN");
            prefix = prefix + " BETWEEN ";
            tmp16 = parseArithmExpr();
            if(this.debug)System.out.println("IMArithmExpr---> " +  tmp16);
            prefix = prefix +  tmp16;
            // The bounds must be separated by this AND; any other token fails the clause.
            this.consumeToken(5);
            if(this.debug)System.out.println("---> AND");
            prefix = prefix + " AND ";
            tmp17 = parseArithmExpr();
            if(this.debug)System.out.println("IMArithmExpr---> " + tmp17);
            prefix = prefix + tmp17;
            // Closes the node before returning. With unmarked15 cleared, the finally block skips
            // its own pop.
            unmarked15 = false; tracker.pop( node14, true);
            return prefix;
        } catch (Throwable t) {
        if (unmarked15) {
            tracker.pop(node14);
            unmarked15 = false;
        } else {
            tracker.popNoRestore();
        }
        if (t instanceof QueueException)
            throw (QueueException)t;
        else if (t instanceof RuntimeException)
            throw (RuntimeException)t;
        else
            throw (Error)t;
        } finally {
        if (unmarked15) {
            tracker.pop( node14,true);
        }
        }
    }

    /**
     * Chooses among IS, LIKE, IN, BETWEEN and a simple comparison by trying each syntactic
     * lookahead in that order with no token limit, and returns the chosen clause's text. The
     * keyword forms are tried first because each starts with an identifier or arithmetic
     * expression that a simple comparison could also begin with; only the scan sees whether the
     * keyword follows. Example: for price BETWEEN 1 AND 9, the IS, LIKE and IN scans fail at
     * BETWEEN and lookaheadBetween succeeds.
     */
    public final String parseCompareExpr() throws QueueException {
        String prefix = new String("");
        String tmp19;
        String tmp20;
        String tmp21;
        String tmp22;
        String tmp23;
        if(this.debug)System.out.println("---> IMCompareExpr");
        String retVal = null;
        if (lookaheadIs(Integer.MAX_VALUE)) {
            tmp23 = parseIsClause();
            if(this.debug)System.out.println("IMIsClause---> "+ tmp23);
            prefix = prefix + tmp23;
            retVal = prefix;
        } else if(lookaheadLike(Integer.MAX_VALUE)) {
            tmp21 = parseLikeClause();
            if(this.debug)System.out.println("IMLikeClause---> " + tmp21);
            prefix = prefix + tmp21;
            retVal = prefix;
        } else if(lookaheadIn(Integer.MAX_VALUE)) {
            tmp20 = parseInClause();
            if(this.debug)System.out.println("IMLikeClause---> " + tmp20);
            prefix = prefix + tmp20;
            retVal = prefix;
        } else if(lookaheadBetween(Integer.MAX_VALUE)) {
            tmp19 = parseBetweenClause();
            if(this.debug)System.out.println("IMLikeClause---> " + tmp19);
            prefix = prefix + tmp19;
            retVal = prefix;
        } else {
            // None of the keyword forms matched. Only kinds that can start a comparison operand
            // lead to parseSimpleCompareExpr; anything else is an error at choice point 4.
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
            case 14: case 15: case 17: 
            case 18: case 20: case 30: case 34: 
            case 35:
                tmp22 = parseSimpleCompareExpr();
                if(this.debug)System.out.println("IMSimpleCompareExpr---> " + tmp22);
                prefix = prefix + tmp22;
                retVal = prefix;
                break;
            default:
                lastGeneration[4] = this.generation;
                this.consumeToken(-1);
                if (true) throw new QueueException();
            }
        }
        return retVal;
    }

    /**
     * Parses one side of a comparison: an arithmetic expression when the unbounded arithmetic
     * lookahead matches, otherwise a string, boolean or parenthesized non-arithmetic literal. The
     * arithmetic test comes first because an opening parenthesis (kind 30) can start either form.
     * For ( 'a' ), the arithmetic scan fails at the string, so the non-arithmetic branch takes it.
     */
    public final String parseCompareOperand() throws QueueException {
        String prefix = new String("");
        String tmp24;
        String tmp25;
        int kind;

        if(this.debug)System.out.println("---> IMCompareOperand");
        String retVal = null;
        if (lookaheadArith(Integer.MAX_VALUE)) {
            tmp25 = parseArithmExpr();
            if(this.debug)System.out.println("IMArithmExpr---> " + tmp25);
            prefix = prefix + tmp25;
            retVal = prefix;
        } else {
            // Reached only when the arithmetic scan failed; kinds 17, 18 and 30 are the ones a
            // non-arithmetic literal can start with.
            switch(kind = (this.nextKind == -1) ? getNextKind() : this.nextKind) {
            case 17: case 18: case 30:
                tmp24 = parseNonArithmExpr();
                if(this.debug)System.out.println("IMNonArithmExpr---> " + tmp24);
                prefix = prefix + tmp24;
                retVal = prefix;
                break;
            default:
                lastGeneration[5] = this.generation;
                this.consumeToken(-1);
                if (true) throw new QueueException();
            }
        }
        return retVal;
    }

    /**
     * Consumes one comparison operator token (kinds 24 to 29) and returns it surrounded by spaces,
     * for example " <= " for kind 25. It creates no node; parseSimpleCompareExpr handles the same
     * operators itself and builds their nodes.
     */
    public final String parseCompareOperator() throws QueueException {
        String prefix = new String("");
        if(this.debug)System.out.println("---> IMCompareOperator");
        String retVal = null;
        int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 24:
            this.consumeToken(24);
            if(this.debug)System.out.println("LESS");
            prefix = prefix + " < ";
            retVal = prefix;
            break;
        case 25:
            this.consumeToken(25);
            if(this.debug)System.out.println("LESSEQUAL");
            prefix = prefix + " <= ";
            retVal = prefix;
            break;
        case 26:
            this.consumeToken(26);
            if(this.debug)System.out.println("GREATER");
            prefix = prefix + " > ";
            retVal = prefix;
            break;
        case 27:
                    this.consumeToken(27);
            if(this.debug)System.out.println("GREATEREQUAL");
            prefix = prefix + " >= ";
            retVal = prefix;
            break;
        case 28:
            this.consumeToken(28);
            if(this.debug)System.out.println("EQUAL");
            prefix = prefix + " = ";
            retVal = prefix;
            break;
        case 29:
            this.consumeToken(29);
            if(this.debug)System.out.println("NOTEQUAL");
            // Assigns instead of appending; the result is the same because prefix is still empty
            // at this point.
            prefix = " <> ";
            retVal = prefix;
            break;
        default :
            lastGeneration[6] = this.generation;
            this.consumeToken(-1);
            if (true) throw new QueueException();
        }
        return retVal;
    }

    /**
     * Entry point for a whole condition. It parses an OR expression under a ConditionalNode, then
     * requires a token of kind 0, so any other token left after a complete expression makes
     * parsing fail. It returns the OR expression's text, e.g. "a = 1 OR b = 2".
     */
    public final String parseConditionalExpr() throws QueueException {
    ConditionalNode node32 = new ConditionalNode(7);
        tracker.push(node32);
        boolean unmarked33 = true;
        if(this.debug)System.out.println("---> IMConditionalExpr");
        String tmp5;
    try {
            tmp5 = parseOrExpr();
            if(this.debug)System.out.println("IMConditionalExpr---> " + tmp5);
            consumeToken(0);
            // The ConditionalNode is closed only after the closing kind-0 token has been consumed,
            // so a failure there still goes through the catch block's pop.
            unmarked33 = false; tracker.pop( node32, true);
            return tmp5;
    } catch (Throwable t) {
            // Any failure below the root reaches this point; the still-open root node is popped
            // before the error propagates to the caller.
            if (unmarked33) {
            tracker.pop(node32);
            unmarked33 = false;
        } else {
            tracker.popNoRestore();
        }
         if (t instanceof QueueException) {
                        throw (QueueException)t;
             } else if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
            } else {
                throw (Error)t;
         } 
            } finally {
            if (unmarked33) {
                tracker.pop( node32, true);
                   }
            }
    }

    /**
     * Parses lvalue [NOT] IN ( value list ) under an InClauseNode and marks it negated when NOT
     * appears. Example: color NOT IN ('red', 'blue') returns "color NOT IN  ('red', 'blue') ": the
     * " IN " and " (" pieces leave two spaces, and the close adds a trailing one.
     */
    public final String parseInClause() throws QueueException {
        InClauseNode node35 = new InClauseNode(8);
        tracker.push(node35);
        boolean unmarked36 = true;
        String prefix = new String("");
        if(this.debug)System.out.println("---> IMInClause");
    try {
            String tmp1 = parseLvalue();
            if(this.debug)System.out.println("IMLvalue---> " + tmp1);
            prefix = prefix + tmp1;
            // Optional NOT after the identifier; setNegated(true) records it on the node.
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 10:
            this.consumeToken(10);
            node35.setNegated(true);
            if(this.debug)System.out.println("NOT");
            prefix = prefix + " NOT";
            break;
        default:
            lastGeneration[7] = this.generation;
            } 
            // IN and the opening parenthesis are both mandatory; either one missing throws from
            // consumeToken and is handled by the catch block below.
            this.consumeToken(7);
            if(this.debug)System.out.println("IN");
            prefix = prefix + " IN ";
            this.consumeToken(30);
            if(this.debug)System.out.println("OPENPAREN");
            prefix = prefix + " (";
            String tmp26 = parseValueList();
            if(this.debug)System.out.println("IMLValueList---> " + tmp26);
            prefix = prefix + tmp26;
            this.consumeToken(31);
            if(this.debug)System.out.println("CLOSEPAREN");
            prefix = prefix + ") ";
            // Closed only after the closing parenthesis, so the node covers the whole value list.
            unmarked36 = false; tracker.pop( node35, true);
        } catch (Throwable t) {
            if (unmarked36) {
            tracker.pop(node35);
            unmarked36 = false;
        } else {
            tracker.popNoRestore();
        }
        if (t instanceof QueueException)
            throw (QueueException)t;
        else if (t instanceof RuntimeException)
            throw (RuntimeException)t;
        else
            throw (Error)t;
            } finally {
            if (unmarked36) {
                tracker.pop( node35, true);
            }
            }
        return prefix;
    }

    /**
     * Parses lvalue IS [NOT] NULL under an IsNode. Example: name IS NOT NULL returns "name IS NOT
     * NULL" and calls setNot(true); without NOT, setNot is not called and the text is "name IS
     * NULL".
     */
    public final String parseIsClause() throws QueueException {
        IsNode node40 = new IsNode(9);
        tracker.push(node40);
        boolean unmarked41 = true;
        String prefix = new String("");
        int retVal=0;
        String tmp43;
        if(this.debug)System.out.println("---> IMIsClause");
        try {
            tmp43 = parseLvalue();
            if(this.debug)System.out.println("IMColRef---> " + tmp43);
            prefix = prefix + tmp43;
            // IS must follow the identifier directly; lookaheadIs has already checked these two
            // tokens before this method is entered.
            this.consumeToken(8);
            if(this.debug)System.out.println("IS");
            prefix = prefix + " IS";
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
                case 10:
                    this.consumeToken(10);
                    node40.setNot(true);
                    if(this.debug)System.out.println("NOT");
                    prefix = prefix + " NOT";
                    break;
                default:
                    lastGeneration[8] = this.generation;
            } 
            // NULL is the only operand accepted after IS [NOT].
            this.consumeToken(11);
            if(this.debug)System.out.println("NULL");
            prefix = prefix + " NULL";
            unmarked41 = false; tracker.pop( node40, true);
        } catch (Throwable t) {
            if (unmarked41) {
            tracker.pop(node40);
            unmarked41 = false;
        } else {
            tracker.popNoRestore();
        }
        if (t instanceof QueueException)
            throw (QueueException)t;
        else if (t instanceof RuntimeException)
            throw (RuntimeException)t;
        else
            throw (Error)t;
        } finally {
        if (unmarked41) {
            tracker.pop( node40, true);
        }
        }
        return prefix;
    }

    /**
     * Parses one or more string expressions separated by commas (kind 36) and passes the number
     * read to setCount before closing the ValueListNode. Example: 'a', 'b', 'c' gives a count of 3
     * and returns "'a', 'b', 'c'". The count is taken from the loop, not from the tracker, and is
     * set only when the list parses completely.
     */
    public final String parseValueList() throws QueueException {
        ValueListNode node45 = new ValueListNode(11);
        tracker.push(node45);
        boolean unmarked46 = true;
        String prefix = new String("");
        int i=0;

        if(this.debug)System.out.println("---> IMLValueList");
    try {
            String tmp26 = parseStringExpr();
            // i counts items: one here for the first, and one more per comma below.
            i++;
            if(this.debug)System.out.println("IMLStringExpr---> " + tmp26);
            prefix = prefix + tmp26;
            while (true) {
                int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
            case 36:
                this.consumeToken(36);
                i++;
                if(this.debug)System.out.println(",");
                prefix = prefix + ", ";
                // A comma must be followed by another string expression; a trailing comma fails
                // inside parseStringExpr.
                String tmp47 = parseStringExpr();
                if(this.debug)System.out.println("IMLStringExpr---> " + tmp47);
                prefix = prefix + tmp47;
                break;
            default:
            // No further comma: the list ends here, and the count is stored before the node is
            // closed.
            lastGeneration[11] = this.generation;
                    node45.setCount(i);
                unmarked46 = false; tracker.pop( node45, true);
            return prefix;
            }
            }
        } catch (Throwable t) {
            if (unmarked46) {
            tracker.pop(node45);
            unmarked46 = false;
        } else {
            tracker.popNoRestore();
        }
        if (t instanceof QueueException)
            throw (QueueException)t;
        else if (t instanceof RuntimeException)
            throw (RuntimeException)t;
        else
            throw (Error)t;
        } finally {
        if (unmarked46) {
            tracker.pop( node45, true);
        }
        }
    }

    /**
     * Parses lvalue [NOT] LIKE pattern [ESCAPE token] under a LikeNode. NOT calls setNot(true),
     * and the single token after ESCAPE (kind 19) is passed to setEscape as its raw image.
     * Example: name LIKE 'a%' returns "name LIKE 'a%'"; with an escape, " ESCAPE " and that
     * token's image are appended.
     */
    public final String parseLikeClause() throws QueueException {
        LikeNode node49 = new LikeNode(10);
        tracker.push(node49);
        boolean unmarked50 = true;
        String prefix = new String("");
        String tmp51;
        Token tok53;
        if(this.debug)System.out.println("---> IMLikeClause");
    try {
            String tmp1 = parseLvalue();
            if(this.debug)System.out.println("IMLvalue---> " + tmp1);
            prefix = prefix + tmp1;
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 10:
            this.consumeToken(10);
            node49.setNot(true);
            if(this.debug)System.out.println("NOT");
            prefix = prefix + " NOT";
            break;
        default:
            lastGeneration[9] = this.generation;
        } 
            this.consumeToken(9);
            if(this.debug)System.out.println("LIKE");
            prefix = prefix + " LIKE ";
            tmp51 = parsePattern();
            if(this.debug)System.out.println("IMPattern---> " + tmp51);
            prefix = prefix + tmp51;
            // Checks for the optional ESCAPE with a fresh peek. The pattern has been consumed
            // since the earlier value of kind was read, so that value describes an earlier token.
            kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
            case 13:
                this.consumeToken(13);
                if(this.debug)System.out.println("ESCAPE");
                prefix = prefix + " ESCAPE ";
                // Only a kind-19 token is accepted as the escape; its image is stored exactly as
                // it appears in the token.
                tok53 = consumeToken(19);
                node49.setEscape(tok53.image);
                if(this.debug)System.out.println("Escape Pattern---> " +tok53.image);
                prefix = prefix + tok53.image;
                break;
            default:
                lastGeneration[10] = this.generation;
        }
            // Closed after the optional ESCAPE part, so the escape is set before the node is
            // closed.
            unmarked50 = false; tracker.pop( node49, true);
        } catch (Throwable t) {
            if (unmarked50) {
            tracker.pop(node49);
            unmarked50 = false;
        } else {
            tracker.popNoRestore();
        }
        if (t instanceof QueueException)
            throw (QueueException)t;
        else if (t instanceof RuntimeException)
            throw (RuntimeException)t;
        else
            throw (Error)t;
        } finally {
        if (unmarked50) {
            tracker.pop( node49, true);
        }
        }
        return prefix;
    }

    /**
     * Delegates to parseLvalueTerm and adds nothing of its own; callers get the identifier's text.
     */
    public final String parseLvalue() throws QueueException {
        String prefix = new String("");
        if(this.debug)System.out.println("---> IMLvalue");
        String tmp54 = parseLvalueTerm();
        if(this.debug)System.out.println("IMLvalueTerm---> " + tmp54);
        prefix = prefix + tmp54;
        return prefix;
    }

    /**
     * Consumes one identifier token (kind 20), creates an IdentifierNode named after its image,
     * and returns that image. The node is closed before setName, the same order the literal
     * parsers use.
     */
    public final String parseLvalueTerm() throws QueueException {
        String prefix = new String("");
        Token tok55;
        if(this.debug)System.out.println("---> IMLvalueTerm");
        IdentifierNode node56 = new IdentifierNode(12);
        tracker.push(node56);
        boolean unmarked57 = true;
    try {
            tok55 = consumeToken(20);
            unmarked57 = false; tracker.pop( node56, true);
            node56.setName(tok55.image);
            if(this.debug)System.out.println("ID---> " + tok55.image);
            prefix = prefix + tok55.image; 
    } finally {
        if (unmarked57) {
            tracker.pop( node56, true);
        }
    }
        return prefix;
    }

    /**
     * Pass-through to parseNonArithmLiteral that returns its text unchanged.
     */
    public final String parseNonArithmExpr() throws QueueException {
        String prefix = new String("");
        if(this.debug)System.out.println("--->IMNonArithmExpr");
        String tmp58 = parseNonArithmLiteral();
        if(this.debug)System.out.println("IMNonArithmLiteral---> " + tmp58);
        prefix = prefix + tmp58;
        return prefix;
    }

    /**
     * Parses a string literal (kind 17), a boolean literal (kind 18) or a parenthesized
     * non-arithmetic literal, recursing for nested parentheses. Parentheses add text but no node:
     * ( 'x' ) returns " ( 'x' ) " with spaces inside and outside.
     */
    public final String parseNonArithmLiteral() throws QueueException {
        String prefix = new String("");
        Token tok59, tok60;
        if(this.debug)System.out.println("--->IMNonArithmLiteral");
        String retVal = null;
        int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 17:
            StringLiteralNode node61 = new StringLiteralNode(13);
            tracker.push(node61);
            boolean unmarked = true;
            try {
                tok59 = consumeToken(17);
                unmarked = false; tracker.pop( node61, true);
                node61.setValue(tok59.image);
                if(this.debug)System.out.println("STRING_LITERAL---> " + tok59.image);
                prefix = prefix + tok59.image;
                retVal = prefix;
            } finally {
                if (unmarked) {
                    tracker.pop( node61, true);
                }
            }
            break;
        case 18:
                        BooleanLiteralNode node62 = new BooleanLiteralNode(14);
            tracker.push(node62);
            boolean unmarked63 = true;
            try {
                tok60 = consumeToken(18);
                // Closed before setValue, the same order as the string case above.
                unmarked63 = false; tracker.pop( node62, true);
                node62.setValue(tok60.image);
                if(this.debug)System.out.println("BOOLEAN_LITERAL--->" + tok60.image);
                prefix = prefix + tok60.image;
                retVal = prefix;
            } finally {
                if (unmarked63) {
                    tracker.pop( node62, true);
                }
            }
            break;
        // The parenthesized form recurses with no node of its own, so the parentheses only shape
        // the returned text.
        case 30:
            this.consumeToken(30);
            if(this.debug)System.out.println("OPENPAREN");
            prefix = prefix + " ( ";
            String tmp64 = parseNonArithmLiteral();
            if(this.debug)System.out.println("IMNonArithmLiteral---> " + tmp64);
            prefix = prefix + tmp64;
            this.consumeToken(31);
            if(this.debug)System.out.println("CLOSEPAREN");
            prefix = prefix + " ) ";
            retVal = prefix;
            break;
        default:
                lastGeneration[12] = this.generation;
                this.consumeToken(-1);
                if (true) throw new QueueException();
        }
    return retVal;
    }

    /**
     * Parses an optional NOT followed by a primary condition. NOT creates no node of its own;
     * whether it was present is passed as the boolean argument when the PrimaryCondNode is popped.
     * Example: NOT (a = 1) returns "NOT (a = 1)", and the node is closed with true; without NOT,
     * the argument is false.
     */
    public final String parseNotExpr() throws QueueException {
        String prefix  = new String("");
        String tmp65;
        if(this.debug)System.out.println("---> IMNotExpr");
        boolean not = false;
        int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
            case 10:
                this.consumeToken(10);
                not = true;
                if(this.debug)System.out.println("NOT");
                prefix = prefix + "NOT ";
                break;
        default:
            lastGeneration[13] = this.generation;
        }

        // The node is pushed after the optional NOT has been consumed, so it covers only the
        // primary condition.
        PrimaryCondNode node68 = new PrimaryCondNode(15);
        tracker.push(node68);
        boolean unmarked66 = true;
        try {
            tmp65 = parsePrimaryCond();
        } catch (Throwable t) {
            if (unmarked66) {
                tracker.pop(node68);
                unmarked66 = false;
            } else {
            tracker.popNoRestore();
        }
    if (t instanceof QueueException) {
                        throw (QueueException)t;
            } else if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
            } else {
                throw (Error)t;
        }
        } finally {
            // The node is closed here on normal completion, with the NOT flag read above as its
            // argument.
            if (unmarked66) {
                tracker.pop( node68, not);
                }
        }
        if(this.debug)System.out.println("IMPrimaryCond---> " +  tmp65);
        prefix = prefix + tmp65;
        return prefix;
    }

    /**
     * Parses AND expressions joined by OR, the lowest-precedence level. a = 1 AND b = 2 OR c = 3
     * therefore groups as (a = 1 AND b = 2) OR c = 3 and is returned as "a = 1 AND b = 2 OR c =
     * 3". Each OR pushes an OrNode before its right operand and closes it with 2 afterwards.
     */
    public final String parseOrExpr() throws QueueException {
        int kind = 0;
        String tmp6, tmp7;
        String prefix = new String("");
        if(this.debug)System.out.println("---> IMOrExpr");
        tmp6 = parseAndExpr();
        if(this.debug)System.out.println("IMAndExpr---> " + tmp6);
        prefix = prefix + tmp6;
        while (true) {
            kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 12:
            this.consumeToken(12);
            if(this.debug)System.out.println("OR");
            prefix = prefix + " OR ";
            OrNode node72 = new OrNode(16);
            tracker.push(node72);
            boolean unmarked73 = true;
            try {
                tmp7 = parseAndExpr();
            } catch (Throwable t) {
            if (unmarked73) {
                tracker.pop(node72);
                unmarked73 = false;
            } else {
                tracker.popNoRestore();
            }
            if (t instanceof QueueException)
                throw (QueueException)t;
            else if (t instanceof RuntimeException)
                throw (RuntimeException)t;
                else
            throw (Error)t;
            } finally {
            if (unmarked73) {
                // Normal-path close of the OrNode with 2 after its right AND expression has
                // parsed.
                tracker.pop( node72, 2);
                }
            }
            if(this.debug)System.out.println("IMAndExpr---> " + tmp7);
            prefix = prefix + tmp7;
            break;
            default:
            // No OR follows, so the loop ends. The choice point is recorded so an error at the
            // next token can list OR among the alternatives.
            lastGeneration[14] = this.generation;
            return prefix;
        }
        }
    }

    /**
     * A LIKE pattern is parsed as a string expression, so it is either a string literal or one
     * wrapped in parentheses.
     */
    public final String parsePattern() throws QueueException {
        String prefix = new String("");
        if(this.debug)System.out.println("---> IMPattern");
        String tmp74 = parseStringExpr();
        if(this.debug)System.out.println( "IMStringExpr---> "  + tmp74);
        prefix = prefix + tmp74;
        return prefix;
    }

    /**
     * Parses either a comparison or a parenthesized OR expression. lookaheadCompare only checks
     * whether an operand can be scanned at the start, so (a = 1 OR b = 2) goes to the
     * parenthesized branch: the arithmetic scan needs ) where it meets =, and the non-arithmetic
     * scan fails at the identifier. By contrast, (1 + 2) = 3 scans as an arithmetic operand and is
     * handled by parseCompareExpr.
     */
    public final String parsePrimaryCond() throws QueueException {
        String prefix = new String("");
        String tmp75, tmp76;
        if(this.debug)System.out.println("---> IMPrimaryCond");
        String retVal = null;
        if (lookaheadCompare(Integer.MAX_VALUE)) {
            tmp76 = parseCompareExpr();
            if(this.debug)System.out.println("IMCompareExpr---> " + tmp76);
            prefix = prefix + tmp76;
            retVal = prefix;
        } else {
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        // The parenthesized form adds "(" and ")" to the text with no spaces and creates no node;
        // the inner OR expression builds its own nodes.
        case 30:
            this.consumeToken(30);
            if(this.debug)System.out.println("OPENPAREN");
            prefix = prefix + "(";
            tmp75 = parseOrExpr();
            if(this.debug)System.out.println("IMOrExpr---> " + tmp75 );
            prefix = prefix + tmp75;
            this.consumeToken(31);
            if(this.debug)System.out.println("CLOSEPAREN");
            prefix = prefix + ")";
            retVal = prefix;
            break;
        default:
            lastGeneration[15] = this.generation;
                this.consumeToken(-1);
                if (true) throw new QueueException();
            }
        }
        return retVal;
    }

    /**
     * Parses unary expressions joined by * (kind 32) or / (kind 33). It binds tighter than + and -
     * because parseArithmExpr calls it for each of its operands. Each operator pushes a
     * MultiplyNode or DivideNode before its right operand and closes it with 2. Example: 6 / -2 *
     * x returns "6 / -2 * x".
     */
    public final String parseProductExpr() throws QueueException {
        String prefix = new String("");
        String tmp77;
        if(this.debug)System.out.println("---> IMProductExpr");

        tmp77 = parseUnaryExpr();
        if(this.debug)System.out.println("IMUnaryExpr---> " + tmp77);

        prefix = prefix + tmp77;
        while (true) {
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            int kind2;
            switch(kind) {
            case 32: case 33:
                // Re-reads the kind; nothing has been consumed since the outer switch, so nextKind
                // still holds the value tested there.
                kind2 =  (this.nextKind == -1) ? getNextKind() : this.nextKind;
                switch(kind2) {
                case 32:
                    this.consumeToken(32);
                    if(this.debug)System.out.println("MULTIPLY");
                    prefix = prefix + " * ";
                    MultiplyNode node80 = new MultiplyNode(17);
                    tracker.push(node80);
                    boolean unmarked81 = true;
                    try {
                        tmp77 = parseUnaryExpr();
                    } catch (Throwable t) {
                    if (unmarked81) {
                        tracker.pop(node80);
                        unmarked81 = false;
                    } else {
                        tracker.popNoRestore();
                    }
                    if (t instanceof QueueException)
                        throw (QueueException)t;
                    else if (t instanceof RuntimeException)
                        throw (RuntimeException)t;
                    else
                        throw (Error)t;
                    } finally {
                    if (unmarked81) {
                        // The MultiplyNode is closed with 2 once its right operand has parsed.
                        tracker.pop( node80, 2);
                    }
                    }
                    if(this.debug)System.out.println("IMUnaryExpr---> " + tmp77);
                    prefix = prefix + tmp77;
                    break;
                case 33:
                    this.consumeToken(33);
                    if(this.debug)System.out.println("DIVIDE");
                    prefix = prefix + " / ";
                    DivideNode node82 = new DivideNode(18);
                    tracker.push(node82);
                    boolean unmarked83 = true;
                    try {
                        tmp77 = parseUnaryExpr();
                    } catch (Throwable t) {
                    if (unmarked83) {
                        tracker.pop(node82);
                        unmarked83 = false;
                    } else {
                        tracker.popNoRestore();
                    }
                    if (t instanceof QueueException)
                        throw (QueueException)t;
                        else if (t instanceof RuntimeException)
                        throw (RuntimeException)t;
                    else
                        throw (Error)t;
                    } finally {
                    if (unmarked83) {
                        // Same close-with-2 for the DivideNode after its right operand.
                        tracker.pop( node82, 2);
                    }
                    }
                    if(this.debug)System.out.println("IMUnaryExpr---> " + tmp77);
                    prefix = prefix + tmp77;
                    break;
                default:
                    lastGeneration[17] = this.generation;
                    this.consumeToken(-1);
                    if (true) throw new QueueException();
                }
                break;
                default:
            // Neither * nor / follows, so the product ends and its text is returned to
            // parseArithmExpr.
            lastGeneration[16] = this.generation;
                    return prefix;
            }
        }
    }

    /**
     * Parses operand, comparison operator, operand, and builds the node for that operator around
     * the right operand. Example: qty >= 10 returns "qty >= 10" and closes a GreaterEqualNode with
     * 2 once 10 has been parsed. Either operand may be arithmetic or non-arithmetic, as
     * parseCompareOperand decides.
     */
    public final String parseSimpleCompareExpr() throws QueueException {
        String prefix = new String("");
        int kind;
    String tmp88;
    String tmp89;
    String tmp90;
    String tmp91;
    String tmp92;
    String tmp93;
    String tmp94;
        if(this.debug)System.out.println("---> IMSimpleCompareExpr");
        tmp88 = parseCompareOperand();
        if(this.debug)System.out.println("IMCompareOperand---> " +tmp88);
        prefix = prefix + tmp88;
            // A comparison operator is mandatory after the first operand; any other kind leads to
            // an error at choice point 18.
            switch(kind = (this.nextKind == -1) ? getNextKind() : this.nextKind) {
            case  24:
                this.consumeToken(24);
                if(this.debug)System.out.println("LESS");
        prefix = prefix + " < ";
                LessNode node104 = new LessNode(23);
                tracker.push(node104);
                boolean unmarked105 = true;
                try {
                    tmp93 = parseCompareOperand();
                } catch (Throwable t) {
                if (unmarked105) {
                    tracker.pop(node104);
                    unmarked105 = false;
                } else {
                    tracker.popNoRestore();
                }
                if (t instanceof QueueException) 
                    throw (QueueException)t;
                else if (t instanceof RuntimeException) 
                    throw (RuntimeException)t;
                else
                throw (Error)t;
                } finally {
                // Closes the LessNode with 2 after the right operand; the same pattern follows for
                // each operator.
                if (unmarked105) 
                    tracker.pop( node104, 2);
                }
                if(this.debug)System.out.println("IMCompareOperand---> " + tmp93);
                prefix = prefix + tmp93;
                break;

            case 25:
                this.consumeToken(25);
                if(this.debug)System.out.println("LESSEQUAL");
        prefix = prefix + " <= ";
                LessEqualNode node106 = new LessEqualNode(24);
                tracker.push(node106);
                boolean unmarked107 = true;
                try {
                    tmp92 = parseCompareOperand();
                } catch (Throwable t) {
                    if (unmarked107) {
                         tracker.pop(node106);
                     unmarked107 = false;
                    } else {
                     tracker.popNoRestore();
                    }
                if (t instanceof QueueException)
                         throw (QueueException)t;
                else if (t instanceof RuntimeException)
                    throw (RuntimeException)t;
                else
                    throw (Error)t;
                } finally {
                    if (unmarked107) {
                 tracker.pop( node106, 2);
            }
            }
                if(this.debug)System.out.println("IMCompareOperand---> " + tmp92);
                prefix = prefix + tmp92;
                break;
            case  26:
                this.consumeToken(26);
                if(this.debug)System.out.println("GREATER");
        prefix = prefix + " > ";
                GreaterNode node108 = new GreaterNode(21);
                tracker.push(node108);
                boolean unmarked109 = true;
                try {
                    tmp90 = parseCompareOperand();
                } catch (Throwable t) {
                    if (unmarked109) {
                 tracker.pop(node108);
                 unmarked109 = false;
                    } else {
                     tracker.popNoRestore();
                    }
                if (t instanceof QueueException)
                    throw (QueueException)t;
                else if (t instanceof RuntimeException)
                         throw (RuntimeException)t;
                else
                         throw (Error)t;
                } finally {
                if (unmarked109) {
                    tracker.pop( node108, 2);
                }
                }
                if(this.debug)System.out.println("IMCompareOperand---> " + tmp90);
                prefix = prefix + tmp90;
                break;
        case 27:
            this.consumeToken(27);
            if(this.debug)System.out.println("GREATEREQUAL");
            prefix = prefix + " >= ";
            GreaterEqualNode node110 = new GreaterEqualNode(22);
            tracker.push(node110);
            boolean unmarked111 = true;
            try {
                tmp91 = parseCompareOperand();
            } catch (Throwable t) {
            if (unmarked111) {
                tracker.pop(node110);
                unmarked111 = false;
            } else {
                tracker.popNoRestore();
            }
            if (t instanceof QueueException)
                throw (QueueException)t;
            else if (t instanceof RuntimeException)
                throw (RuntimeException)t;
            else
                throw (Error)t;
            } finally {
            if (unmarked111) {
                tracker.pop( node110, 2);
            }
            }
            if(this.debug)System.out.println("IMCompareOperand---> " + tmp91);
            prefix = prefix + tmp91;
            break;
        case 28:
            this.consumeToken(28);
            if(this.debug)System.out.println("EQUAL");
            prefix = prefix + " = ";
            // The EqualNode is pushed only after = has been consumed, so the left operand's nodes
            // were created before it.
            EqualNode node112 = new EqualNode(19);
            tracker.push(node112);
            boolean unmarked113 = true;
            try {
                tmp89 = parseCompareOperand();
            } catch (Throwable t) {
            if (unmarked113) {
                tracker.pop(node112);
                unmarked113 = false;
            } else {
                tracker.popNoRestore();
            }
            if (t instanceof QueueException)
                throw (QueueException)t;
            else if (t instanceof RuntimeException)
                        throw (RuntimeException)t;
            else
                throw (Error)t;
            } finally {
            if (unmarked113) {
                tracker.pop( node112, 2);
            }
            }
            if(this.debug)System.out.println("IMCompareOperand---> " + tmp89);
            prefix = prefix + tmp89;
            break;
        case 29:
            this.consumeToken(29);
            if(this.debug)System.out.println("NOTEQUAL");
            prefix = prefix + " <> ";
            NotEqualNode node114 = new NotEqualNode(20);
            tracker.push(node114);
            boolean unmarked115 = true;
            try {
                tmp94 = parseCompareOperand();
            } catch (Throwable t) {
            if (unmarked115) {
                tracker.pop(node114);
                unmarked115 = false;
            } else {
                tracker.popNoRestore();
            }
            if (t instanceof QueueException)
                throw (QueueException)t;
            else if (t instanceof RuntimeException)
                throw (RuntimeException)t;
            else
                throw (Error)t;
            } finally {
            if (unmarked115) {
                tracker.pop( node114, 2);
            }
            }
            if(this.debug)System.out.println("IMCompareOperand---> " + tmp94);
            prefix = prefix + tmp94;
            break;
            default:
            // No operator matched, so the choice point is recorded and the error is raised at the
            // token after the left operand.
            lastGeneration[18] = this.generation;
                this.consumeToken(-1);
                if (true) throw new QueueException();
        } 
        return prefix;
    }

    /**
     * Parses a string literal into a StringLiteralNode, or a parenthesized string expression that
     * adds text but no node; used for IN list items and LIKE patterns. Example: ('a') returns " (
     * 'a' ) ".
     */
    public final String parseStringExpr() throws QueueException {
        String prefix = new String("");
        Token tok96;
        String retVal = null;
        int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 17:
            StringLiteralNode node98 = new StringLiteralNode(13);
            tracker.push(node98);
            boolean unmarked = true;
            try {
                tok96 = consumeToken(17);
                // The node is closed before setValue is called, matching the other literal
                // parsers.
                unmarked = false; tracker.pop( node98, true);
                node98.setValue(tok96.image);
                if(this.debug)System.out.println("STRING_LITERAL---" + tok96.image);
                prefix = prefix + tok96.image;
                retVal = prefix;
            } finally {
                if (unmarked) {
                    tracker.pop( node98, true);
                }
            }
            break;
        case 30:
            this.consumeToken(30);
            if(this.debug)System.out.println("OPENPAREN");
            prefix = prefix + " ( ";
            String tmp99 = parseStringExpr();
            if(this.debug)System.out.println("IMStringExpr--->" + tmp99);
            prefix = prefix + tmp99;
            this.consumeToken(31);
            if(this.debug)System.out.println("CLOSEPAREN");
            prefix = prefix + " ) ";
            retVal = prefix;
            break;
        default:
            // No string or parenthesis is next; this choice point is recorded so the error lists
            // what could start a string expression.
            lastGeneration[19] = this.generation;
                this.consumeToken(-1);
            if (true) throw new QueueException();
        }  
        return retVal;
    }

    /**
     * Parses the operand of a unary expression: an integer or float literal, an identifier, or a
     * parenthesized arithmetic expression. Parentheses add no node; (1 + 2) returns " (1 + 2) ".
     */
    public final String parseTerm() throws QueueException {
        String prefix = new String("");
        String tmp101, tmp102;
        if(this.debug)System.out.println("---> IMTerm");
        String retVal = null;
        int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
        switch(kind) {
        case 14: case 15:
            tmp101 = parseArithmLiteral();
            if(this.debug)System.out.println("IMLiteral---> " + tmp101);
            prefix = prefix + tmp101;
            retVal = prefix;
            break;
        case 20:
            tmp102 = parseLvalue();
            if(this.debug)System.out.println("IMLvalue---> " +  tmp102);
            prefix = prefix + tmp102;
            retVal = prefix;
            break;
        // The parenthesized branch recurses into parseArithmExpr, so nesting depth is limited only
        // by the call stack.
        case 30:
            this.consumeToken(30);
            if(this.debug)System.out.println("OPENPAREN");
            prefix = prefix + " (";
            String tmp103 = parseArithmExpr();
            if(this.debug)System.out.println("IMOrExpr---> " + tmp103);
            prefix = prefix + tmp103;
            this.consumeToken(31);
            if(this.debug)System.out.println("CLOSEPAREN");
            prefix = prefix + ") ";
            retVal = prefix;
            break;
        default:
            lastGeneration[20] = this.generation;
                this.consumeToken(-1);
            if (true) throw new QueueException();
        }
        return retVal;
    }

    /**
     * Parses an optional + or - followed by a term, all under one UnaryExprNode. A minus calls
     * setNegative(true); a plus only adds text. Example: -x returns "-x". The node is pushed for
     * every term, signed or not.
     */
    public final String parseUnaryExpr() throws QueueException {
        String prefix = new String("");
        if(this.debug)System.out.println("---> IMUnaryExpr");
        UnaryExprNode node117 = new UnaryExprNode(25);
        tracker.push(node117);
        boolean unmarked118 = true;
        try {
            int kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
            switch(kind) {
            case 34: case 35:
                        // Re-reads the same cached kind to choose between the two signs; nothing
                        // has been consumed since the outer test.
                        kind = (this.nextKind == -1) ? getNextKind() : this.nextKind;
                        switch(kind) {
                        case 34:
                            this.consumeToken(34);
                            if(this.debug)System.out.println("PLUS");
                            prefix = prefix + "+";
                            break;
                        case 35:
                            this.consumeToken(35);
                            node117.setNegative(true);
                            if(this.debug)System.out.println("MINUS");
                          prefix = prefix + "-";
                            break;
                        default:
                            lastGeneration[21] = this.generation;
                            this.consumeToken(-1);
                            if (true) throw new QueueException();
                        }
                break;
            default:
                // No sign: the choice point is recorded and the term is parsed directly, still
                // inside the UnaryExprNode.
                lastGeneration[22] = this.generation;
                }
                String tmp1 = parseTerm();
                if(this.debug)System.out.println("IMTerm---> " + tmp1);
                prefix = prefix + tmp1;
                // Closed after the term, so the sign and the term are both covered before the node
                // is closed.
                unmarked118 = false; tracker.pop( node117,  true);
            return prefix;
        } catch (Throwable t) {
        if (unmarked118) {
            tracker.pop(node117);
            unmarked118 = false;
        } else {
            tracker.popNoRestore();
        }
        if (t instanceof QueueException)
            throw (QueueException)t;
        else if (t instanceof RuntimeException)
            throw (RuntimeException)t;
        else
            throw (Error)t;
        } finally {
        if (unmarked118) {
            tracker.pop( node117, true);
        }
        }
    }

    /**
     * Builds a parser over an existing token manager. The current token starts as a fresh Token
     * whose next link receives the first token read, and nextKind -1 means no kind is cached.
     * Filling lastGeneration with -1 keeps every choice point out of error reports until it is
     * tried, because generation starts at 0. charStream stays unset on this path.
     */
    public SqlConditionParser(TokenManager tm){
       this.debug=false;
       stateStack = new Stack();
       this.tokenSource = tm;
       token = new Token();
       nextKind = -1;
       generation = 0;
       for (int i = 0; i < 23; i++) lastGeneration[i] = -1;
       // Each lookahead chain starts with one entry whose limit is 0, so recordLookahead and
       // runLookaheadPass can always begin at a non-null head.
       for (int i = 0; i < this.lookaheads.length; i++) lookaheads[i] = new LookaheadEntry();
    }

    /**
     * Same setup as the token-manager constructor, but it wraps the stream in a CharStream created
     * with 1, 1 and builds its own TokenManager over it.
     */
    public SqlConditionParser(InputStream stream) {
        this.debug=false;
        stateStack = new Stack();
        charStream = new CharStream(stream, 1, 1);
        tokenSource = new TokenManager(charStream);
        token = new Token();
        nextKind = -1;
        generation = 0;
        for (int i = 0; i < 23; i++) lastGeneration[i] = -1;
        for (int i = 0; i < this.lookaheads.length; i++) lookaheads[i] = new LookaheadEntry();
    }

    /**
     * Reader variant of the stream constructor; the rest of the state starts the same way.
     */
    public SqlConditionParser(Reader stream) {
        this.debug=false;
        stateStack = new Stack();
        charStream = new CharStream(stream, 1, 1);
        tokenSource = new TokenManager(charStream);
        token = new Token();
        nextKind = -1;
        generation = 0;
        for (int i = 0; i < 23; i++) lastGeneration[i] = -1;
        for (int i = 0; i < this.lookaheads.length; i++) lookaheads[i] = new LookaheadEntry();
    }
    
    /**
     * Prepares the parser for new input from another token manager. It discards the token chain,
     * cached kind, choice-point generations and lookahead records, and resets the tracker;
     * stateStack is left as it is.
     */
    public void reInit(TokenManager tm) {
        this.tokenSource = tm;
        token = new Token();
        nextKind = -1;
        this.tracker.reset();
        generation = 0;
        for (int i = 0; i < 23; i++) lastGeneration[i] = -1;
        for (int i = 0; i < this.lookaheads.length; i++) lookaheads[i] = new LookaheadEntry();
    }

    /**
     * Restarts on a new stream by reinitializing the existing charStream and tokenSource, so it
     * needs an instance built from an InputStream or Reader; the TokenManager constructor leaves
     * charStream unset.
     */
    public void reInit(InputStream stream) {
        charStream.reInit(stream, 1, 1);
        tokenSource.reInit(charStream);
        token = new Token();
        nextKind = -1;
        this.tracker.reset();
        generation = 0;
        for (int i = 0; i < 23; i++) lastGeneration[i] = -1;
        for (int i = 0; i < this.lookaheads.length; i++) lookaheads[i] = new LookaheadEntry();
    }

    /**
     * Reader counterpart of the stream reInit, with the same reliance on an existing charStream.
     */
    public void reInit(Reader stream) {
        charStream.reInit(stream, 1, 1);
        tokenSource.reInit(charStream);
        token = new Token();
        nextKind = -1;
        this.tracker.reset();
        generation = 0;
        for (int i = 0; i < 23; i++) lastGeneration[i] = -1;
        for (int i = 0; i < this.lookaheads.length; i++) lookaheads[i] = new LookaheadEntry();
    }
    
    /**
     * Empties stateStack, which neither the constructors' later use nor any reInit clears.
     */
    public void clearStack() {
    stateStack.clear();
    }

    /**
     * token is the last consumed token, and tokens read ahead hang off its next links, so peeking,
     * scanning and consuming all share one chain. peekToken is set by getNextKind.
     */
    public Token token, peekToken;
    public TokenManager tokenSource;
    CharStream charStream;

    /**
     * Selects where peekAhead starts: from scanToken while true, from token otherwise.
     */
    public boolean scanning;
    /**
     * scanToken is the current position of a running scan; lastToken is the furthest token that
     * scan has reached, its frontier.
     */
    private Token scanToken, lastToken;
    /**
     * Tokens a scan may still fetch past its frontier. A scan that has spent its budget and stands
     * at the frontier stops and counts as a match.
     */
    private int scanLimit;

    /**
     * Cached kind of token.next, or -1 when it is unknown; consumeToken and advanceToken reset it.
     */
    private int nextKind;
    private Stack stateStack;
    private boolean hitFailure;
    /**
     * Number of tokens consumed so far. Error reporting and the lookahead records compare against
     * it to tell which recorded information concerns the current position.
     */
    private int generation;
    /**
     * For each of the 23 choice points, the generation at which it last took its default branch,
     * or -1 before it has.
     */
    private final int[] lastGeneration = new int[23];

    // per choice point: bit masks of the expected token kinds 0-31 and 32-63
    private final int[] expectedFlags0 = {32, 0, 49152, 1024, 1075232768, 1074135040, 1056964608, 1024, 1024, 1024, 8192, 0,
            1074135040, 1024, 4096, 1073741824, 0, 0, 1056964608, 1073872896, 1074839552, 0, 0};
    /**
     * Second half of the per-choice-point masks: bit j stands for token kind 32 + j, and
     * generateParseError only has room for kinds up to 36.
     */
    private final int[] expectedFlags1 = {0, 12, 0, 0, 12, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 3, 3, 0, 0, 0, 12, 12};
    /**
     * One chain of entries per syntactic lookahead, indexed 0 to 7 in the order plus, minus, IS,
     * LIKE, IN, BETWEEN, arithmetic, compare, the order recordLookahead and runLookaheadPass both
     * use.
     */
    private final LookaheadEntry[] lookaheads = new LookaheadEntry[8];
    /**
     * True only while runLookaheadPass runs; it makes scanToken report each tested kind to
     * pushExpansion.
     */
    private boolean inLookahead;
    /**
     * Successful consumes since the lookahead chains were last pruned.
     */
    private int rescanCount;
    /**
     * Expected token sequences for the error being built, each an int array of kinds; cleared at
     * the start of every generateParseError.
     */
    private Vector expansions = new Vector();

    private int[] currentExpansion;
    /**
     * Kind that consumeToken wanted when it failed, or -1; generateParseError marks it as expected
     * once and then clears it.
     */
    private int pendingKind = -1;
    public final void enableTracing(){}
    public final void disableTracing(){}
    
    /**
     * Builds the QueueException for the current token. It marks pendingKind, then every kind whose
     * mask bit is set for a choice point whose lastGeneration equals the current generation, turns
     * each marked kind into a one-element expansion, and finally replays the recorded lookaheads
     * to add multi-token sequences. Example: if choice point i defaulted at this token and
     * expectedFlags0[i] has bit 5 set, kind 5 is listed. Points tried at an earlier token are
     * skipped because their generation no longer matches.
     */
    public final QueueException generateParseError() {
        this.expansions.removeAllElements();
        boolean[] expected = new boolean[37];
        for (int i = 0; i < 37; i++) expected[i] = false;
        if (pendingKind >= 0) {
            expected[pendingKind] = true;
            pendingKind = -1;
        }
        for (int i = 0; i < 23; i++) {
            if (lastGeneration[i] != generation) continue;
            for (int j = 0; j < 32; j++) {
                if ((expectedFlags0[i] & 1<<j) != 0)
                    expected[j] = true;
                if ((expectedFlags1[i] & 1<<j) != 0)
                    expected[32+j] = true;
            }
        }
        for (int i = 0; i < 37; i++) 
        if (expected[i]) {
            this.currentExpansion = new int[1]; 
            this.currentExpansion[0] = i; 
            this.expansions.addElement(this.currentExpansion);
        }
        // The sequence collector starts empty before the replay; pushExpansion(0, 0) afterwards
        // stores whatever sequence the replay left in progress.
        this.sequenceLength = 0;
        this.runLookaheadPass();
        this.pushExpansion(0, 0);
        // Copies the collected expansions into a plain array in the order they were added: single
        // kinds first, then replayed sequences.
        int[][] exptokseq = new int[this.expansions.size()][];
        for (int i = 0; i < this.expansions.size(); i++)
            exptokseq[i] = (int[])this.expansions.elementAt(i);
        return new QueueException(this.token, exptokseq, tokenImage);
    }
    
    /**
     * Moves to the next token without checking its kind, reading from the token manager only when
     * the chain has no next link yet. It counts the token as consumed by bumping generation, and
     * unlike consumeToken it never raises a parse error.
     */
    public final Token advanceToken() {
        if (this.token.next != null) {
            this.token = this.token.next;
        } else {
            this.token = this.token.next = this.tokenSource.nextToken();
        }
        this.nextKind = -1;
        ++this.generation;
        return token;
    }
    
    /**
     * Returns the stack object itself, so callers share it with this parser.
     */
    public Stack getStateStack(){
        return stateStack;
    }
    
    /**
     * Returns the token peek positions ahead of the current token, or of the scan position while
     * scanning, fetching and linking tokens as needed; peek 0 returns the start token itself.
     */
    public final Token peekAhead(int peek) {
        Token tok = this.scanning ? this.scanToken : this.token;
        for (int i = 0; i < peek; i++) {
            if (tok.next != null) tok = tok.next;
            else tok = tok.next = this.tokenSource.nextToken();
        }
        return tok;
    }
    
    /**
     * Each lookaheadX starts a scan at the current token with a budget of amount fetched tokens.
     * It reports success as the negation of its scanX, which returns true on mismatch, and records
     * the attempt for error reporting, here in chain 0. With amount 2, parseArithmExpr checks only
     * the + and the token after it.
     */
    private final boolean lookaheadPlus(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanPlusTerm();
        recordLookahead(0, amount);
        return retVal;
    }
    
    /**
     * Same as lookaheadPlus for a minus followed by a product expression; recorded in chain 1.
     */
    private final boolean lookaheadMinus(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanMinusTerm();
        recordLookahead(1, amount);
        return retVal;
    }
    
    /**
     * Checks for identifier then IS with no token limit; recorded in chain 2.
     */
    private final boolean lookaheadIs(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanIsTerm();
        recordLookahead(2, amount);
        return retVal;
    }
    
    /**
     * Checks for identifier, optional NOT, then LIKE; recorded in chain 3.
     */
    private final boolean lookaheadLike(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanLikeTerm();
        recordLookahead(3, amount);
        return retVal;
    }
    
    /**
     * Checks for identifier, optional NOT, then IN; recorded in chain 4.
     */
    private final boolean lookaheadIn(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanInTerm();
        recordLookahead(4, amount);
        return retVal;
    }
    
    /**
     * Checks for a full arithmetic expression, optional NOT, then BETWEEN; recorded in chain 5.
     */
    private final boolean lookaheadBetween(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanBetweenTerm();
        recordLookahead(5, amount);
        return retVal;
    }
    
    /**
     * Checks whether an arithmetic expression can be scanned at the current token; recorded in
     * chain 6.
     */
    private final boolean lookaheadArith(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanArithTerm();
        recordLookahead(6, amount);
        return retVal;
    }
    
    /**
     * Checks whether any comparison operand can be scanned at the current token; recorded in chain
     * 7.
     */
    private final boolean lookaheadCompare(int amount) {
        scanLimit = amount;
        scanToken = lastToken = token;
        boolean retVal = !scanCompareTerm();
        recordLookahead(7, amount);
        return retVal;
    }
    
    /**
     * Scan counterpart of parseArithmExpr: a product expression followed by any number of plus or
     * minus terms. Like every scanX it returns true on mismatch and false on match. The check
     * scanLimit == 0 && scanToken == lastToken, repeated throughout, ends a scan as a match once
     * its budget is spent at the frontier.
     */
    private final boolean scanArithmExpr() {
        if (scanProductExpr()) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        // Each repetition saves the position first; a failed attempt restores it and ends the scan
        // as a match, so zero repetitions are accepted. The loop condition stops further attempts
        // once the budget is exhausted at the frontier.
        do {
            Token tok = this.scanToken;
            if (scanAddOrSubtract()) {
                this.scanToken = tok;
                return false;
            }
        } while (scanLimit != 0 || this.scanToken != lastToken);
        return false;
    }
    
    /**
     * Matches the single NOT token that may precede BETWEEN.
     */
    private final boolean scanBetweenNot() {
        if (scanToken(10)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Wraps scanArithmExpr as the arithmetic alternative of scanCompareTerm.
     */
    private final boolean scanArithmOperand() {
        if (scanArithmExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Wraps the non-arithmetic literal scan as the second alternative of scanCompareTerm.
     */
    private final boolean scanNonArithmOperand() {
        if (scanNonArithmExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Optional sign: if no sign matches, the position is restored and the term is scanned from the
     * same token.
     */
    private final boolean scanUnaryExpr() {
        Token tok = this.scanToken;
        if (scanSign()) {
            this.scanToken = tok;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        if (scanTerm()) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanLvalueTerm() {
        if (scanToken(20)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Tries a plus term and, on mismatch, rewinds to tok and tries a minus term; it returns true
     * only when both fail. The same save, try and rewind shape is used by every scan that chooses
     * between alternatives.
     */
    private final boolean scanAddOrSubtract() {
        Token tok = this.scanToken;
        if (scanPlusTerm()) {
            this.scanToken = tok;
            if (scanMinusTerm()) return true;
            if (scanLimit == 0 && this.scanToken == lastToken) return false;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanNonArithmExpr() {
        if (scanNonArithmLiteral()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Sign choice for scanUnaryExpr: a + token, or failing that a - token.
     */
    private final boolean scanSign() {
        Token tok = this.scanToken;
        if (scanPlus()) {
            this.scanToken = tok;
            if (scanMinus()) return true;
            if (scanLimit == 0 && this.scanToken == lastToken) return false;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Tries a parenthesized arithmetic expression, then an identifier, then an arithmetic literal,
     * rewinding to tok between tries; these are the same three alternatives parseTerm accepts.
     */
    private final boolean scanTerm() {
        Token tok = this.scanToken;
        if (scanParenArithm()) {
            this.scanToken = tok;
            if (scanLvalueOperand()) {
                this.scanToken = tok;
                if (scanArithmLiteralOperand()) return true;
                if (scanLimit == 0 && this.scanToken == lastToken) return false;
            }
            else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Choice between a * part and a / part, with a rewind in between.
     */
    private final boolean scanMultiplyOrDivide() {
        Token tok = this.scanToken;
        if (scanMultiply()) {
            this.scanToken = tok;
            if (scanDivide()) return true;
            if (scanLimit == 0 && this.scanToken == lastToken) return false;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Tries a parenthesized non-arithmetic literal, then a string, then a boolean, mirroring
     * parseNonArithmLiteral's alternatives.
     */
    private final boolean scanNonArithmLiteral() {
        Token tok = this.scanToken;
        if (scanParenNonArith()) {
            this.scanToken = tok;
            if (scanStringLiteral()) {
                this.scanToken = tok;
                if (scanBooleanLiteral()) return true;
                if (scanLimit == 0 && this.scanToken == lastToken) return false;
            }
            else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanPlus() {
        if (scanToken(34)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanMinus() {
        if (scanToken(35)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches ( arithmetic expression ). A budget that runs out after any of the three parts ends
     * it as a match.
     */
    private final boolean scanParenArithm() {
        if (scanToken(30)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanArithmExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanToken(31)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanLvalueOperand() {
        if (scanLvalue()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanArithmLiteralOperand() {
        if (scanArithmLiteral()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches * followed by a unary expression; scanDivide below is the same with /.
     */
    private final boolean scanMultiply() {
        if (scanToken(32)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanUnaryExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanDivide() {
        if (scanToken(33)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanUnaryExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches ( non-arithmetic literal ), recursing for nested parentheses.
     */
    private final boolean scanParenNonArith() {
        if (scanToken(30)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanNonArithmLiteral()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanToken(31)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanStringLiteral() {
        if (scanToken(17)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanBooleanLiteral() {
        if (scanToken(18)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Integer literal or, after a rewind, a floating-point literal.
     */
    private final boolean scanArithmLiteral() {
        Token tok = this.scanToken;
        if (scanIntTerm()) {
            this.scanToken = tok;
            if (scanFloatTerm()) return true;
            if (scanLimit == 0 && this.scanToken == lastToken) return false;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanIntTerm() {
        if (scanToken(14)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanFloatTerm() {
        if (scanToken(15)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * A unary expression followed by any number of * or / parts, with the same rewind-and-stop
     * loop as scanArithmExpr.
     */
    private final boolean scanProductExpr() {
        if (scanUnaryExpr()) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        do {
            Token tok = this.scanToken;
            if (scanMultiplyOrDivide()) {
                this.scanToken = tok;
                return false;
            }
        } while (scanLimit != 0 || this.scanToken != lastToken);
        return false;
    }
    
    private final boolean scanLvalue() {
        if (scanLvalueTerm()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanLikeNot() {
        if (scanToken(10)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    private final boolean scanInNot() {
        if (scanToken(10)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches + followed by a product expression, which is what lookaheadPlus(2) probes. With a
     * budget of 2 it checks the + and whether the next token can begin a product expression; once
     * that second token matches, the exhausted budget ends the scan as a match.
     */
    private final boolean scanPlusTerm() {
        if (scanToken(34)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanProductExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Same shape as scanPlusTerm with a leading minus.
     */
    private final boolean scanMinusTerm() {
        if (scanToken(35)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanProductExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches identifier then IS. Those two tokens are enough to commit to parseIsClause, whatever
     * follows.
     */
    private final boolean scanIsTerm() {
        if (scanLvalue()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        if (scanToken(8)) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches identifier, optional NOT, then LIKE; a missing NOT rewinds to tok so LIKE is tested
     * at the same token.
     */
    private final boolean scanLikeTerm() {
        if (scanLvalue()) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        Token tok = this.scanToken;
        if (scanLikeNot()) {
            this.scanToken = tok;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        if (scanToken(9)) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches identifier, optional NOT, then IN, with the same optional-NOT rewind as
     * scanLikeTerm.
     */
    private final boolean scanInTerm() {
        if (scanLvalue()) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        Token tok = this.scanToken;
        if (scanInNot()) {
            this.scanToken = tok;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        if (scanToken(7)) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches an arithmetic expression, optional NOT, then BETWEEN. The whole left operand has to
     * be scanned before BETWEEN can be seen, and lookaheadBetween runs with no token limit so that
     * this is possible.
     */
    private final boolean scanBetweenTerm() {
        if (scanArithmExpr()) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        Token tok = this.scanToken;
        if (scanBetweenNot()) {
            this.scanToken = tok;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        if (scanToken(6)) return true;
        if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches one arithmetic expression and nothing after it.
     */
    private final boolean scanArithTerm() {
        if (scanArithmExpr()) return true;
        if (scanLimit == 0 && scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * Matches an arithmetic operand or, failing that, a non-arithmetic one. It does not look for a
     * comparison operator.
     */
    private final boolean scanCompareTerm() {
        Token tok = this.scanToken;
        if (scanArithmOperand()) {
            this.scanToken = tok;
            if (scanNonArithmOperand()) return true;
            if (scanLimit == 0 && this.scanToken == lastToken) return false;
        }
        else if (scanLimit == 0 && this.scanToken == lastToken) return false;
        return false;
    }
    
    /**
     * The expected sequence being built during the replay, holding at most 100 kinds;
     * sequenceLength is the number in use.
     */
    private int[] currentSequence = new int[100];
    private int sequenceLength;

    /**
     * Collects expected sequences during runLookaheadPass; chosen is the kind scanToken tested,
     * and seqCount is its distance from the current token. A call one past the current length
     * extends the sequence. Any other call first stores a copy of the current sequence in
     * expansions, unless an equal array is already there, then truncates to seqCount and puts
     * chosen last. Example: calls (a,1), (b,2), (c,1) store [a, b] and leave [c]; a final
     * pushExpansion(0, 0) stores [c].
     */
    private void pushExpansion(int chosen, int seqCount) {
        if (seqCount >= 100)  return;
        if (seqCount == this.sequenceLength + 1) {
            this.currentSequence[this.sequenceLength++] = chosen;
            return;
        } else if (this.sequenceLength == 0) return;
        currentExpansion = new int[this.sequenceLength];
        for (int i = 0; i < this.sequenceLength; i++)
            currentExpansion[i] = this.currentSequence[i];
        boolean exists = false;
        // Duplicate check: a stored array counts as equal only if it has the same length and the
        // same kind at every position.
        for (Enumeration e = this.expansions.elements(); e.hasMoreElements(); ) {
            int[] oldset = (int[])e.nextElement();
            if (oldset.length != this.currentExpansion.length) continue;
            exists = true;
            for (int k = 0; k < this.currentExpansion.length; k++) {
                if (oldset[k] == this.currentExpansion[k]) continue;
                exists = false;
                break;
            }
            if (exists) break;
        }
        if (!exists) this.expansions.addElement(this.currentExpansion); 
        if (seqCount != 0) this.currentSequence[(this.sequenceLength = seqCount) - 1] = chosen;
        return;
    }

    /**
     * Advances to the next token and returns it if its kind equals expectedKind. On a mismatch it
     * puts token back where it was, remembers expectedKind as pendingKind and throws the error
     * built by generateParseError, so the offending token stays reachable as token.next. Only a
     * match increments generation.
     */
    private final Token consumeToken(int expectedKind) throws QueueException {
        Token oldToken;
        if ((oldToken = this.token).next != null) this.token = this.token.next;
        else this.token = this.token.next = tokenSource.nextToken();
        this.nextKind = -1;
        if (this.token.kind == expectedKind) {
            ++this.generation;
            // After more than 100 successful consumes, lookahead entries whose range ended before
            // the current generation drop their token reference, and the counter restarts.
            // runLookaheadPass replays only entries whose limit is above the generation, so no
            // entry it replays loses its start token.
            if (++this.rescanCount > 100) {
                this.rescanCount = 0;
                for (int i = 0; i < this.lookaheads.length; i++) {
                    LookaheadEntry entry = this.lookaheads[i];
                    while (entry != null) {
                        if (entry.limit < this.generation) entry.lookToken = null;
                        entry = entry.next;
                    }
                }
            }
            return this.token;
        }
        this.token = oldToken;
        this.pendingKind = expectedKind;
        throw this.generateParseError();
    }
    
    /**
     * Peeks at the kind of the token after token, fetching it from the token manager and linking
     * it into the chain if needed, and caches the result in nextKind. peekToken is left null when
     * the token had to be fetched.
     */
    private final int getNextKind() {
        if ((this.peekToken = this.token.next) == null)
            return (this.nextKind = ((this.token.next = this.tokenSource.nextToken()).kind));
        else return (this.nextKind = this.peekToken.kind);
    }
    
    /**
     * Replays, with inLookahead set, every recorded lookahead whose scanned range reached past the
     * current generation, starting from its recorded token with its original budget. The scan
     * results are discarded; what matters are the pushExpansion calls scanToken makes, which add
     * the token sequences those lookaheads expected. Entries that ended at or before the current
     * generation were decided by tokens already consumed, so they are skipped.
     */
    private final void runLookaheadPass() {
        this.inLookahead = true;
        for (int i = 0; i < 8; i++) {
            LookaheadEntry entry = this.lookaheads[i];
            do {
                if (entry.limit > this.generation) {
                    scanLimit = entry.amount;
                    scanToken = lastToken = entry.lookToken;
                    switch (i) {
                        case 0: scanPlusTerm(); break;
                        case 1: scanMinusTerm(); break;
                        case 2: scanIsTerm(); break;
                        case 3: scanLikeTerm(); break;
                        case 4: scanInTerm(); break;
                        case 5: scanBetweenTerm(); break;
                        case 6: scanArithTerm(); break;
                        case 7: scanCompareTerm(); break;
                    }
                }
                entry = entry.next;
            } while (entry != null);
        }
        this.inLookahead = false;
    }
    
    /**
     * Stores a lookahead attempt in chain index, reusing the first entry whose limit is not past
     * the current generation or appending a new one at the end. limit is the generation at which
     * the scanned range ends: at generation 7 with amount 2 and scanLimit 0 afterwards, limit is
     * 9. With Integer.MAX_VALUE the sum overflows, but subtracting scanLimit wraps back, leaving
     * the generation plus the number of tokens fetched.
     */
    private final void recordLookahead(int index, int amount) {
        LookaheadEntry entry = this.lookaheads[index];
        while (entry.limit > this.generation) {
            if (entry.next == null) {
                entry = entry.next = new LookaheadEntry(); 
                break;
            }
            entry = entry.next;
        }
        entry.limit = this.generation + amount - scanLimit;
        entry.lookToken = token;
        entry.amount = amount;
    }
    
    /**
     * Advances the scan by one token and returns true if its kind is not expectedKind. Only a step
     * from the frontier (scanToken == lastToken) spends budget and moves lastToken; after a
     * rewind, the scan walks already-seen tokens without spending any. During the replay it also
     * counts the distance from token to the new position and passes it, with expectedKind, to
     * pushExpansion, skipping the call if that position is not reachable from token.
     */
    private final boolean scanToken(int expectedKind) {
        if (this.scanToken == lastToken) {
            --scanLimit;
            if (this.scanToken.next == null) {
                Token saved = this.scanToken;
                this.scanToken = lastToken = this.scanToken.next = tokenSource.nextToken();
                saved.next = this.scanToken;
            } else this.scanToken = lastToken = this.scanToken.next;
        } else this.scanToken = this.scanToken.next;
        if (this.inLookahead) {
            int count = 0;
            Token tok;
            for (tok = token; tok != null && tok != this.scanToken; tok = tok.next)
                ++count;
            if (tok != null) this.pushExpansion(expectedKind, count);
        }
        return (this.scanToken.kind != expectedKind);
    }
    
    /**
     * Switches the per-method trace output on or off.
     */
    public void setDebug(boolean val) {
        this.debug = val;
    }
    
    /**
     * One recorded lookahead: limit is the generation at which its scanned range ends, lookToken
     * the token it started from, amount its token budget, and next the following entry in the same
     * chain. A fresh entry has limit 0, so it counts as free for reuse.
     */
    static final class LookaheadEntry {
        
        int limit;
        Token lookToken;
        int amount;
        LookaheadEntry next;
    }
    
}
