/*
 * Recursive-descent parser that turns a query string into a nested XArray tree of SqlToken entries
 * and child XArrays. parse picks a statement rule from the first token, while parseExpression goes
 * straight to the expression rules. Every rule shares the lexer and the one-token lookahead in
 * current: it inspects current, then stores it with accept or drops it with expect, and both of
 * these advance the lexer. Expressions come out in postfix order, with operands before their
 * operator. Any mismatch ends the parse through fail, which throws a QuerySyntaxException.
 */
package app.ui;

import lib.util.XArray;

public final class QueryParser {
	/**
	 * Every rule uses this lexer, and setInput in parse or parseExpression restarts it, so one
	 * instance must not parse two inputs at the same time.
	 */
	private SqlTokenizer lexer;
	/**
	 * One-token lookahead that each rule reads before choosing a branch; it stays null until the
	 * first parse or parseExpression call.
	 */
	private SqlToken current;

	public QueryParser() {
		this.lexer = new SqlTokenizer();
		this.current = null;
	}

	/**
	 * Parses one statement and then requires the next token to have code 101, so any other token
	 * left after a complete statement raises a syntax error instead of being ignored.
	 */
	public XArray parse(String query) {
		lexer.setInput(query);
		current = lexer.next();

		XArray tree = parseStatement();

		if (current.getCode() != 101)
			fail();

		return tree;
	}

	/**
	 * Same flow as parse, but the statement dispatch is skipped and the postfix output goes
	 * directly into the returned list, e.g. name a, a code-74 token and operand b yield [a, b, the
	 * 74 token].
	 */
	public XArray parseExpression(String expr) {
		XArray tree = new XArray();

		lexer.setInput(expr);
		current = lexer.next();

		parseExpr(tree);

		if (current.getCode() != 101)
			fail();

		return tree;
	}

	/**
	 * Always throws. The offset is the lexer position minus the length of the current token's
	 * text, so position 12 with text abc gives the detail "9 : abc". Callers rely on the throw, so
	 * code after fail() in a default branch never runs.
	 */
	private void fail() {
		String text = current.toString();
		int pos = lexer.position();
		final int start = pos - text.length();

		throw new QuerySyntaxException(start + " : " + text);
	}

	/**
	 * Consumes a token without storing it, for tokens whose role the tree's shape already carries,
	 * such as codes 19, 31 and 48 or the 74 of an assignment.
	 */
	private void expect(int code) {
		if (current.getCode() != code)
			fail();

		current = lexer.next();
	}

	/**
	 * The code check runs before the switch, so a wrong token still ends in the syntax error. The
	 * AssertionError only fires when a caller asks accept to store 19, 31 or 48 while that token
	 * is actually present.
	 */
	private void accept(XArray out, int code) {
		if (current.getCode() != code)
			fail();

		switch (code) {
			// these tokens are only consumed, never stored in the tree
			case 19:
			case 31:
			case 48: {
				throw new AssertionError();
			}

			default: {
				out.add(current);
				expect(code);
			}
		}
	}

	/**
	 * Codes 45, 80 and 96 are not accepted here because parseInsert, parseSelect and parseDelete
	 * accept their own leading token; any code not listed falls back to a bare expression.
	 */
	private XArray parseStatement() {
		XArray tree = new XArray();

		switch (current.getCode()) {
			case 3: {
				accept(tree, 3);
				parseAlterTarget(tree);
				break;
			}

			case 15: {
				accept(tree, 15);
				accept(tree, 59);
				parseValues(tree);
				break;
			}

			case 18: {
				accept(tree, 18);
				break;
			}

			// The 64 and 49 tokens are checked and dropped, which leaves [20 token, name, operand]
			// in the tree.
			case 20: {
				accept(tree, 20);
				expect(64);
				accept(tree, 59);
				expect(49);
				parseOperand(tree);
				break;
			}

			case 21: {
				accept(tree, 21);
				break;
			}

			case 23: {
				accept(tree, 23);
				parseDropOrTable(tree);
				break;
			}

			case 28: {
				accept(tree, 28);
				parseSelectTarget(tree);
				break;
			}

			case 32: {
				accept(tree, 32);
				parseAlterOrTable(tree);
				break;
			}

			case 37: {
				accept(tree, 37);
				parseAlter(tree);
				break;
			}

			case 38: {
				accept(tree, 38);
				parseTableOperation(tree);
				break;
			}

			case 45: {
				parseInsert(tree);
				break;
			}

			// Builds a flat sequence with no nested lists: 52, 87, a "*" or a name, 43, a 33 or 83
			// token, then 56.
			case 52: {
				accept(tree, 52);
				accept(tree, 87);
				parseWildcardOrName(tree);
				accept(tree, 43);
				parseSortOrder(tree);
				accept(tree, 56);
				break;
			}

			case 75: {
				accept(tree, 75);
				parseCteBody(tree);
				break;
			}

			case 76: {
				accept(tree, 76);
				parseOptionalTerminator(tree);
				break;
			}

			case 80: {
				parseSelect(tree);
				break;
			}

			case 82: {
				accept(tree, 82);
				parseDrop(tree);
				break;
			}

			case 96: {
				parseDelete(tree);
				break;
			}

			default: {
				parseExpr(tree);
				break;
			}
		}

		return tree;
	}

	/**
	 * Code 57 passes only when its text is "*", so any other code-57 token fails here even though
	 * parseTermTail takes it as an operator.
	 */
	private void parseWildcardOrName(XArray out) {
		switch (current.getCode()) {
			case 57: {
				if (!current.toString().equals("*"))
					fail();

				accept(out, 57);
				break;
			}

			case 59: {
				accept(out, 59);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseSortOrder(XArray out) {
		switch (current.getCode()) {
			case 33:
			case 83: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			default: {
				fail();
			}
		}
	}

	/**
	 * With any other code nothing is stored, and the token is left for the code-101 check in
	 * parse.
	 */
	private void parseOptionalTerminator(XArray out) {
		if (current.getCode() == 59)
			accept(out, 59);
	}


	/**
	 * Each branch stores its leading code and a name, then diverges. Branch 87 wraps one or more
	 * definitions in a single child list, e.g. [87, name, [[def1], [def2]]].
	 */
	private void parseDropOrTable(XArray out) {
		switch (current.getCode()) {
			case 24: {
				accept(out, 24);
				accept(out, 59);
				break;
			}

			case 70: {
				accept(out, 70);
				accept(out, 59);
				expect(19);
				accept(out, 67);
				break;
			}

			case 87: {
				accept(out, 87);
				accept(out, 59);
				expect(48);

				final XArray kids = new XArray();
				out.add(kids);

				parseDefinition(kids);
				parseDefinitionList(kids);
				expect(31);
				break;
			}

			case 97: {
				accept(out, 97);
				accept(out, 59);
				expect(19);
				parseOperand(out);
				parseSetClause(out);
				break;
			}

			case 99: {
				accept(out, 99);
				accept(out, 59);
				expect(6);
				accept(out, 80);

				// kids receives only what parseGroupBy stores, while the following 36 and name go
				// back to out: [99, name, 80, [group items], 36, name, optional 100 and
				// condition].
				final XArray kids = new XArray();
				out.add(kids);

				parseGroupBy(kids);
				accept(out, 36);
				accept(out, 59);
				parseHaving(out);
				break;
			}

			default: {
				fail();
			}
		}
	}

	/**
	 * Stores one of the five codes and then always a name; only the throw from fail in the default
	 * branch skips the final accept.
	 */
	private void parseAlterOrTable(XArray out) {
		switch (current.getCode()) {
			case 24:
			case 70:
			case 87:
			case 97:
			case 99: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			default: {
				fail();
			}
		}

		accept(out, 59);
	}

	/**
	 * Each definition gets its own child list, added before its branch runs; the first token picks
	 * the branch, and 59 starts a column definition.
	 */
	private void parseDefinition(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		switch (current.getCode()) {
			case 35: {
				parseForeignKeyHead(kids);
				parseOnDelete(kids);
				break;
			}

			case 44: {
				parseForeignKeyTail(kids);
				break;
			}

			case 59: {
				parseColumnDefinition(kids);
				break;
			}

			case 68: {
				parseIndexTail(kids);
				break;
			}

			case 95: {
				parseConstraintTail(kids);
				break;
			}

			default: {
				fail();
			}
		}
	}

	/**
	 * Name and type are required, while the 60/61 pair and the 27 clause are each optional and may
	 * only appear in this order.
	 */
	private void parseColumnDefinition(XArray out) {
		accept(out, 59);
		parseColumnType(out);
		parseDefaultSpec(out);
		parseCollateSpec(out);
	}

	private void parseIndexTail(XArray out) {
		accept(out, 68);
		accept(out, 50);
		parseIdentifierItemList(out);
	}

	private void parseConstraintTail(XArray out) {
		accept(out, 95);
		parseIdentifierItemList(out);
	}

	private void parseForeignKeyTail(XArray out) {
		accept(out, 44);
		parseIdentifierItemList(out);
	}


	/**
	 * Requires parentheses around at least one item. Each item becomes its own list, [name] or
	 * [name, 7-or-29 token], and all of them sit inside one child list.
	 */
	private void parseIdentifierItemList(XArray out) {
		expect(48);

		final XArray kids = new XArray();
		out.add(kids);

		parseIdentifierItem(kids);
		parseIdentifierList(kids);
		expect(31);
	}

	/**
	 * Produces [35, 50, [name, more names], 73, name]. The first name is accepted here because
	 * parseNameList only handles names that follow a 19 token.
	 */
	private void parseForeignKeyHead(XArray out) {
		accept(out, 35);
		accept(out, 50);
		expect(48);

		final XArray kids = new XArray();
		out.add(kids);

		accept(kids, 59);
		parseNameList(kids);
		expect(31);
		accept(out, 73);
		accept(out, 59);
	}

	private void parseOnDelete(XArray out) {
		if (current.getCode() == 64) {
			accept(out, 64);
			accept(out, 28);
			parseActionKind(out);
		}
	}

	/**
	 * Code 82 must be followed by 61, and any code other than 16 or 82 fails.
	 */
	private void parseActionKind(XArray out) {
		switch (current.getCode()) {
			case 16: {
				accept(out, 16);
				break;
			}

			case 82: {
				accept(out, 82);
				accept(out, 61);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseDefaultSpec(XArray out) {
		if (current.getCode() == 60) {
			accept(out, 60);
			accept(out, 61);
		}
	}

	private void parseCollateSpec(XArray out) {
		if (current.getCode() == 27) {
			accept(out, 27);
			parseOrderSpec(out);
		}
	}

	/**
	 * Unlike parseOperand, this set leaves out 61 and 67.
	 */
	private void parseOrderSpec(XArray out) {
		switch (current.getCode()) {
			case 12:
			case 14:
			case 62:
			case 63: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			default: {
				fail();
			}
		}
	}

	/**
	 * Each level of recursion consumes one 19 token and one definition, so n extra definitions use
	 * n nested calls.
	 */
	private void parseDefinitionList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseDefinition(out);
			parseDefinitionList(out);
		}
	}

	/**
	 * Eight codes stand alone. 10 and 17 go to parseNumericType with no prefix, 26 and 58 take an
	 * optional length, and 53 must be followed by 10 or 17.
	 */
	private void parseColumnType(XArray out) {
		switch (current.getCode()) {
			case 9:
			case 11:
			case 25:
			case 46:
			case 84:
			case 88:
			case 89:
			case 90: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			case 10:
			case 17: {
				parseNumericType(out);
				break;
			}

			case 26: {
				accept(out, 26);
				parseLengthSpec(out);
				break;
			}

			case 53: {
				accept(out, 53);
				parseNumericType(out);
				break;
			}

			case 58: {
				accept(out, 58);
				parseLengthSpec(out);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseNumericType(XArray out) {
		switch (current.getCode()) {
			case 10:
			case 17: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			default: {
				fail();
			}
		}

		parseLengthSpec(out);
	}

	/**
	 * Only the 62 token inside the parentheses is stored, so a length adds a single entry to out.
	 */
	private void parseLengthSpec(XArray out) {
		if (current.getCode() == 48) {
			expect(48);
			accept(out, 62);
			expect(31);
		}
	}

	private void parseIdentifierItem(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		accept(kids, 59);
		parseOptionalDirection(kids);
	}

	/**
	 * There is no default branch, so any other code is simply left unconsumed.
	 */
	private void parseOptionalDirection(XArray out) {
		switch (current.getCode()) {
			case 7:
			case 29: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}
		}
	}

	private void parseIdentifierList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseIdentifierItem(out);
			parseIdentifierList(out);
		}
	}

	/**
	 * The clause is optional, but once 82 is present at least one assignment is required.
	 */
	private void parseSetClause(XArray out) {
		if (current.getCode() == 82) {
			accept(out, 82);
			parseAssignment(out);
			parseAssignmentList(out);
		}
	}

	private void parseAssignment(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		accept(kids, 59);

		// Code 74 covers more than one operator text, so the text must be "=" here. The operator
		// itself is dropped and the list holds [name, operand].
		if (!current.toString().equals("="))
			fail();

		expect(74);
		parseOperand(kids);
	}

	private void parseAssignmentList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseAssignment(out);
			parseAssignmentList(out);
		}
	}

	private void parseAlterTarget(XArray out) {
		switch (current.getCode()) {
			case 70: {
				accept(out, 70);
				accept(out, 59);
				expect(19);
				accept(out, 67);
				break;
			}

			case 87: {
				accept(out, 87);
				accept(out, 59);
				parseAlterActions(out);
				break;
			}

			// An optional 19 and operand may come before the required 82, and at least one
			// assignment always follows it.
			case 97: {
				accept(out, 97);
				accept(out, 59);
				parseOptionalValue(out);
				accept(out, 82);
				parseAlterAssignment(out);
				parseAlterAssignmentList(out);
				break;
			}

			default: {
				fail();
			}
		}
	}

	/**
	 * Without an opening 48 nothing follows the name; with one, at least one action is required
	 * before the closing 31.
	 */
	private void parseAlterActions(XArray out) {
		if (current.getCode() == 48) {
			expect(48);
			parseAlterAction(out);
			parseAlterActionList(out);
			expect(31);
		}
	}

	private void parseAlterAction(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		switch (current.getCode()) {
			case 1: {
				accept(kids, 1);
				parseAddTarget(kids);
				break;
			}

			case 3: {
				accept(kids, 3);
				parseColumnDefinition(kids);
				break;
			}

			case 32: {
				accept(kids, 32);
				parseDropTarget(kids);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseAlterActionList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseAlterAction(out);
			parseAlterActionList(out);
		}
	}

	private void parseAddTarget(XArray out) {
		switch (current.getCode()) {
			case 35: {
				parseForeignKeyHead(out);
				parseOnDelete(out);
				break;
			}

			case 44: {
				parseForeignKeyTail(out);
				break;
			}

			case 59: {
				parseColumnDefinition(out);
				break;
			}

			// A 62 token before a column definition is stored ahead of it in the same list.
			case 62: {
				accept(out, 62);
				parseColumnDefinition(out);
				break;
			}

			case 95: {
				parseConstraintTail(out);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseDropTarget(XArray out) {
		switch (current.getCode()) {
			case 35: {
				parseForeignKeyHead(out);
				break;
			}

			case 44: {
				parseForeignKeyTail(out);
				break;
			}

			case 59: {
				accept(out, 59);
				break;
			}

			case 95: {
				parseConstraintTail(out);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseOptionalValue(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseOperand(out);
		}
	}

	private void parseAlterAssignment(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		accept(kids, 59);

		if (!current.toString().equals("="))
			fail();

		expect(74);
		parseOperand(kids);
	}

	private void parseAlterAssignmentList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseAlterAssignment(out);
			parseAlterAssignmentList(out);
		}
	}

	/**
	 * The clause order is fixed. Only parseOrderBy is mandatory, and each later clause is checked
	 * once, so a clause out of this order is left unconsumed and fails the code-101 check in
	 * parse.
	 */
	private void parseSelect(XArray out) {
		accept(out, 80);
		parseDistinct(out);
		parseTopClause(out);

		// The projection items go into their own child list, apart from the clause tokens that
		// follow in out.
		final XArray kids = new XArray();
		out.add(kids);

		parseProjection(kids);
		parseOrderBy(out);
		parseHaving(out);
		parseLimit(out);
		parseOffset(out);
		parseWindow(out);
	}

	private void parseDistinct(XArray out) {
		switch (current.getCode()) {
			case 33:
			case 83: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}
		}
	}

	private void parseTopClause(XArray out) {
		if (current.getCode() == 30)
			accept(out, 30);
	}

	private void parseProjection(XArray out) {
		switch (current.getCode()) {
			case 57: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			default: {
				parseProjectionItem(out);
				parseProjectionList(out);
				break;
			}
		}
	}

	/**
	 * Each item is wrapped in its own list. For 8 and 85 the opening 48 is dropped here and
	 * parseAliasedExpr consumes the closing 31; for 54 and 55 both parentheses are handled here
	 * around a full expression.
	 */
	private void parseProjectionItem(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		switch (current.getCode()) {
			case 8:
			case 85: {
				final int code = current.getCode();
				accept(kids, code);
				expect(48);
				parseAliasedExpr(kids);
				break;
			}

			case 22: {
				final int code = current.getCode();
				accept(kids, code);
				parseIntervalOrTail(kids);
				break;
			}

			case 54:
			case 55: {
				final int code = current.getCode();
				accept(kids, code);
				expect(48);
				parseExpr(kids);
				expect(31);
				break;
			}

			default: {
				parseExpr(kids);
				break;
			}
		}
	}

	private void parseProjectionList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseProjectionItem(out);
			parseProjectionList(out);
		}
	}

	/**
	 * With a leading 30, the token is held and appended after the name, following the postfix
	 * order used for operators: [name, 30 token].
	 */
	private void parseAliasedExpr(XArray out) {
		if (current.getCode() == 30) {
			final SqlToken op = current;
			expect(30);
			accept(out, 59);
			expect(31);

			out.add(op);
		}
		else {
			parseExpr(out);
			expect(31);
		}
	}

	/**
	 * Either a "*" token or one or more names, all stored directly in out.
	 */
	private void parseGroupBy(XArray out) {
		if (current.getCode() == 57) {
			if (!current.toString().equals("*"))
				fail();

			accept(out, 57);
		} else {
			accept(out, 59);
			parseNameListTail(out);
		}
	}

	private void parseNameListTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			accept(out, 59);
			parseNameListTail(out);
		}
	}

	/**
	 * The first item is built inline with the same shape parseOrderItem produces, so kids holds
	 * one list per item, e.g. two items give [36, [[name, ...], [name, ...]]].
	 */
	private void parseOrderBy(XArray out) {
		accept(out, 36);

		final XArray kids = new XArray();
		out.add(kids);

		final XArray sub = new XArray();
		kids.add(sub);

		accept(sub, 59);
		parseSortDirection(sub);
		parseNullsOrder(sub);

		parseOrderItems(kids);
	}

	private void parseOrderItems(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseOrderItem(out);
			parseOrderItems(out);
		}
	}

	private void parseOrderItem(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		accept(kids, 59);
		parseSortDirection(kids);
		parseNullsOrder(kids);
	}

	private void parseSortDirection(XArray out) {
		if (current.getCode() == 48) {
			expect(48);
			parseArgList(out);
			expect(31);
		}
	}

	/**
	 * Code 6 is dropped and only the following name is stored. A bare name is stored the same way,
	 * so both forms leave the same shape.
	 */
	private void parseNullsOrder(XArray out) {
		if (current.getCode() == 6) {
			expect(6);
			accept(out, 59);
		} else if (current.getCode() == 59)
			accept(out, 59);
	}

	/**
	 * Empty parentheses add nothing. Otherwise one list is added that holds a list per argument,
	 * e.g. (a, b) adds [[a], [b]], with each argument in postfix form.
	 */
	private void parseArgList(XArray out) {
		if (current.getCode() != 31) {
			final XArray kids = new XArray();
			out.add(kids);

			final XArray sub = new XArray();
			kids.add(sub);

			parseExpr(sub);
			parseArgListTail(kids);
		}
	}

	private void parseArgListTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);

			final XArray kids = new XArray();
			out.add(kids);

			parseExpr(kids);
			parseArgListTail(out);
		}
	}

	private void parseOptionalModifier(XArray out) {
		if (current.getCode() == 16)
			accept(out, 16);
	}

	/**
	 * Used by several statements; the condition goes into its own child list after the 100 token.
	 */
	private void parseHaving(XArray out) {
		if (current.getCode() == 100) {
			accept(out, 100);

			final XArray kids = new XArray();
			out.add(kids);

			parseExpr(kids);
		}
	}

	/**
	 * After 39 and 13, one child list collects the 59 or 62 values, and at least one value is
	 * required.
	 */
	private void parseLimit(XArray out) {
		if (current.getCode() == 39) {
			accept(out, 39);
			accept(out, 13);

			final XArray kids = new XArray();
			out.add(kids);

			parseLimitValue(kids);
			parseLimitTail(kids);
		}
	}

	private void parseLimitTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseLimitValue(out);
			parseLimitTail(out);
		}
	}

	private void parseLimitValue(XArray out) {
		switch (current.getCode()) {
			case 59:
			case 62: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseOffset(XArray out) {
		if (current.getCode() == 40) {
			accept(out, 40);

			final XArray kids = new XArray();
			out.add(kids);

			parseExpr(kids);
		}
	}

	/**
	 * parseWindowClauses runs only inside this branch, so a 44 section is recognised only after a
	 * 66 clause.
	 */
	private void parseWindow(XArray out) {
		if (current.getCode() == 66) {
			accept(out, 66);
			accept(out, 13);

			final XArray kids = new XArray();
			out.add(kids);

			parseWindowSpec(kids);
			parseWindowTail(kids);
			parseWindowClauses(out);
		}
	}

	/**
	 * Each spec is its own list that holds a name or integer token, followed by an optional 7 or
	 * 29 token.
	 */
	private void parseWindowSpec(XArray out) {
		final XArray kids = new XArray(2);
		out.add(kids);

		final int code = current.getCode();
		if (code != 59 && code != SqlToken.INTEGER_VALUE)
			fail();

		accept(kids, code);

		parseFrameKind(kids);
	}

	private void parseFrameKind(XArray out) {
		switch (current.getCode()) {
			case 7:
			case 29: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}
		}
	}

	private void parseWindowTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseWindowSpec(out);
			parseWindowTail(out);
		}
	}

	private void parseWindowClauses(XArray out) {
		if (current.getCode() == 44) {
			accept(out, 44);

			final XArray kids = new XArray();
			out.add(kids);

			parseWindowDefinition(kids);
			parseWindowDefinitionTail(kids);
		}
	}

	/**
	 * Here the 74 token is kept, so each definition is [name, 74 token, operand].
	 */
	private void parseWindowDefinition(XArray out) {
		final XArray kids = new XArray(3);
		out.add(kids);

		accept(kids, 59);
		accept(kids, 74);
		parseOperand(kids);
	}

	private void parseWindowDefinitionTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseWindowDefinition(out);
			parseWindowDefinitionTail(out);
		}
	}

	/**
	 * Either 2 and 69, or a list of one or more entries, followed by a mandatory 64, a name, a
	 * dropped 91 and the terminator. parseCteBody has the same layout but drops 36 instead of 91.
	 */
	private void parseTableOperation(XArray out) {
		if (current.getCode() == 2) {
			accept(out, 2);
			accept(out, 69);
			expect(64);
		} else {
			final XArray kids = new XArray();
			out.add(kids);

			parseCteColumn(kids);
			parseCteColumnTail(kids);
			expect(64);
		}

		accept(out, 59);
		expect(91);

		parseTerminatorOrBlock(out);
	}

	/**
	 * Each entry is its own list; 80 and 96 may carry a parenthesised name list, while 28 and 45
	 * may not.
	 */
	private void parseCteColumn(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		switch (current.getCode()) {
			case 28:
			case 45: {
				final int code = current.getCode();
				accept(kids, code);
				break;
			}

			case 80:
			case 96: {
				final int code = current.getCode();
				accept(kids, code);
				parseOptionalParenList(kids);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseCteColumnTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseCteColumn(out);
			parseCteColumnTail(out);
		}
	}

	private void parseCteBody(XArray out) {
		if (current.getCode() == 2) {
			accept(out, 2);
			accept(out, 69);
			expect(64);
		} else {
			final XArray kids = new XArray();
			out.add(kids);

			parseCteTarget(kids);
			parseCteTargetTail(kids);
			expect(64);
		}

		accept(out, 59);
		expect(36);

		parseTerminatorOrBlock(out);
	}

	private void parseCteTarget(XArray out) {
		final XArray kids = new XArray();
		out.add(kids);

		switch (current.getCode()) {
			case 28:
			case 45: {
				final int code = current.getCode();
				accept(kids, code);
				break;
			}

			case 80:
			case 96: {
				final int code = current.getCode();
				accept(kids, code);
				parseOptionalParenList(kids);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseCteTargetTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseCteTarget(out);
			parseCteTargetTail(out);
		}
	}

	/**
	 * A name starts a wrapped list of names, while 71 is stored on its own.
	 */
	private void parseTerminatorOrBlock(XArray out) {
		switch (current.getCode()) {
			case 59: {
				final XArray kids = new XArray();
				out.add(kids);

				accept(kids, 59);
				parseNameList(kids);
				break;
			}

			case 71: {
				accept(out, 71);
				break;
			}

			default: {
				fail();
			}
		}
	}

	private void parseValues(XArray out) {
		if (current.getCode() == 48) {
			expect(48);

			final XArray kids = new XArray();
			out.add(kids);

			parseOperand(kids);
			parseValuesTail(kids);
			expect(31);
		}
	}

	private void parseValuesTail(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseOperand(out);
			parseValuesTail(out);
		}
	}

	/**
	 * Names (59) and parentheses are handled by parseFactor before control falls through here, so
	 * this rule alone accepts only these six codes.
	 */
	private void parseOperand(XArray out) {
		switch (current.getCode()) {
			case 12:
			case 14:
			case 61:
			case 62:
			case 63:
			case 67: {
				final int code = current.getCode();
				accept(out, code);
				break;
			}

			default: {
				fail();
			}
		}
	}

	/**
	 * Fixed layout: [45, 47, name, [names], 98, [operands]], followed by any number of 44 and
	 * [names] pairs.
	 */
	private void parseInsert(XArray out) {
		accept(out, 45);
		accept(out, 47);
		accept(out, 59);

		expect(48);

		final XArray kids = new XArray();
		out.add(kids);

		accept(kids, 59);
		parseNameList(kids);
		expect(31);

		accept(out, 98);
		expect(48);

		final XArray vals = new XArray();
		out.add(vals);

		parseOperand(vals);
		parseValueList(vals);
		expect(31);

		parseValueRows(out);
	}

	private void parseOptionalParenList(XArray out) {
		if (current.getCode() == 48) {
			expect(48);

			final XArray kids = new XArray();
			out.add(kids);

			accept(kids, 59);
			parseNameList(kids);
			expect(31);
		}
	}

	/**
	 * Handles only names that come after a 19 token; each caller accepts the first name itself.
	 */
	private void parseNameList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			accept(out, 59);
			parseNameList(out);
		}
	}

	private void parseValueList(XArray out) {
		if (current.getCode() == 19) {
			expect(19);
			parseOperand(out);
			parseValueList(out);
		}
	}

	private void parseValueRows(XArray out) {
		if (current.getCode() == 44) {
			accept(out, 44);
			expect(48);

			final XArray kids = new XArray();
			out.add(kids);

			accept(kids, 59);
			parseNameList(kids);
			expect(31);
			parseValueRows(out);
		}
	}

	/**
	 * Layout: 96, an optional 16, a name, an optional 82 assignment set and an optional 100
	 * condition.
	 */
	private void parseDelete(XArray out) {
		accept(out, 96);
		parseOptionalModifier(out);
		accept(out, 59);
		parseUsingClause(out);
		parseHaving(out);
	}

	/**
	 * Builds [82, [[name, [expr]], ...]]. The first item is built inline and parseUsingTail adds
	 * the rest with the same shape; each 74 must read "=" and is dropped.
	 */
	private void parseUsingClause(XArray out) {
		if (current.getCode() == 82) {
			accept(out, 82);

			final XArray set = new XArray();
			out.add(set);

			final XArray item = new XArray();
			set.add(item);

			accept(item, 59);
			if (!current.toString().equals("="))
				fail();
			expect(74);

			final XArray expr = new XArray();
			item.add(expr);

			parseExpr(expr);
			parseUsingTail(set);
		}
	}

	private void parseUsingTail(XArray out) {
		if (current.getCode() == 19) {
			final XArray item = new XArray(2);
			out.add(item);

			expect(19);
			accept(item, 59);
			if (!current.toString().equals("="))
				fail();
			expect(74);

			final XArray expr = new XArray();
			item.add(expr);

			parseExpr(expr);
			parseUsingTail(out);
		}
	}

	/**
	 * Either 36, a name and an optional 100 condition, or 77 and a name; any code other than 36
	 * must be 77.
	 */
	private void parseSelectTarget(XArray out) {
		if (current.getCode() == 36) {
			accept(out, 36);
			accept(out, 59);
			parseHaving(out);
		} else {
			accept(out, 77);
			accept(out, 59);
		}
	}

	private void parseDrop(XArray out) {
		switch (current.getCode()) {
			case 18:
			case 33:
			case 83: {
				final int code = current.getCode();
				accept(out, code);
				accept(out, 56);
				break;
			}

			case 77: {
				accept(out, 77);
				accept(out, 59);
				break;
			}

			default: {
				fail();
			}
		}
	}

	/**
	 * Any code other than 87 must be 24, followed by 78 or 79; the 87 branch ends in a name or an
	 * operand.
	 */
	private void parseAlter(XArray out) {
		if (current.getCode() == 87) {
			accept(out, 87);
			accept(out, 78);
			parseAlterTail(out);
		} else {
			accept(out, 24);
			parseAlterOption(out);
		}
	}

	private void parseAlterTail(XArray out) {
		if (current.getCode() == 59) {
			accept(out, 59);
		} else {
			parseOperand(out);
		}
	}

	private void parseAlterOption(XArray out) {
		if (current.getCode() == 78) {
			accept(out, 78);
		} else {
			accept(out, 79);
		}
	}

	/**
	 * Precedence from loosest to tightest is 65, 4, a prefix 60 with one comparison, 86, 57, then
	 * factors. Each level emits postfix, e.g. a 65 b 4 c yields a, b, c, 4 token, 65 token.
	 */
	private void parseExpr(XArray out) {
		parseAndExpr(out);
		parseOrTail(out);
	}

	/**
	 * The operator is saved before advancing and appended after its right operand, which keeps
	 * chains left-associative: a 65 b 65 c gives a, b, 65, c, 65.
	 */
	private void parseOrTail(XArray out) {
		if (current.getCode() == 65) {
			final SqlToken op = current;
			expect(65);
			parseAndExpr(out);
			out.add(op);

			parseOrTail(out);
		}
	}

	private void parseAndExpr(XArray out) {
		parseUnary(out);
		parseAndTail(out);
	}

	private void parseAndTail(XArray out) {
		if (current.getCode() == 4) {
			final SqlToken op = current;
			expect(4);
			parseUnary(out);
			out.add(op);

			parseAndTail(out);
		}
	}

	/**
	 * One prefix 60 is appended after the whole comparison, so it applies to the comparison's
	 * result: 60 a 74 b yields a, b, 74 token, 60 token. A second 60 straight after it fails in
	 * parseFactor.
	 */
	private void parseUnary(XArray out) {
		SqlToken unary = null;
		if (current.getCode() == 60) {
			unary = current;
			expect(60);
		}

		parsePostfix(out);
		parseComparison(out);

		if (unary != null)
			out.add(unary);
	}

	/**
	 * Code 51 takes only an operand on its right, while code 74 takes a parenthesised expression
	 * or arithmetic, and code 49 (IS [NOT] NULL) only NULL. Comparisons do not chain: a second one
	 * is left unparsed.
	 */
	private void parseComparison(XArray out) {
		switch (current.getCode()) {
			case 51: {
				final SqlToken op = current;
				expect(51);
				parseOperand(out);
				out.add(op);
				break;
			}

			case 74: {
				final SqlToken op = current;
				expect(74);
				parseParenOrExpr(out);
				out.add(op);
				break;
			}

			// "x IS NULL" and "x IS NOT NULL" are taken as "x = NULL" and "x <> NULL", which the
			// evaluator already compares with NULL as the lowest value.
			case 49: {
				expect(49);
				// This 60 is consumed before the 61 is stored, so it never reaches parseUnary.
				boolean negated = current.getCode() == 60;
				if (negated)
					expect(60);
				accept(out, 61);
				out.add(SqlToken.withValue(74, negated ? "<>" : "="));
				break;
			}
		}
	}

	/**
	 * After a 74, a 48 opens a full expression. Its parentheses are dropped because the postfix
	 * order already fixes the grouping.
	 */
	private void parseParenOrExpr(XArray out) {
		if (current.getCode() == 48) {
			expect(48);
			parseExpr(out);
			expect(31);
		}
		else
			parsePostfix(out);
	}

	/**
	 * A sign pushes 0 before the term. For -5 the top two entries are 0 and 5, which fold into one
	 * integer token -5. For -a, or for -2 57 3 (which ends in its 57 token), nothing folds and the
	 * sign is appended, as in 0, a, sign.
	 */
	private void parsePostfix(XArray out) {
		SqlToken sign = null;
		if (current.getCode() == 86) {
			sign = current;
			expect(86);
			// a leading sign is parsed as 0 +/- operand
			out.add(SqlToken.withValue(SqlToken.INTEGER_VALUE, Integer.valueOf(0)));
		}

		parseTerm(out);

		if (sign != null) {
			final int size = out.size();

			// fold the sign into the operand when both sides are integer literals
			if (size >= 2
					&& out.get(size-1) instanceof SqlToken
					&& out.get(size-2) instanceof SqlToken
					&& ((SqlToken) out.get(size-1)).getCode() == SqlToken.INTEGER_VALUE
					&& ((SqlToken) out.get(size-2)).getCode() == SqlToken.INTEGER_VALUE) {
				final SqlToken lhs = (SqlToken) out.get(size-2);
				final SqlToken rhs = (SqlToken) out.get(size-1);

				// Plain int arithmetic, so 0 - Integer.MIN_VALUE wraps back to Integer.MIN_VALUE.
				final int lval = (Integer) lhs.get();
				final int rval = (Integer) rhs.get();
				final int value;

				if (sign.toString().equals("+"))
					value = lval + rval;
				else if (sign.toString().equals("-"))
					value = lval - rval;
				else
					throw new AssertionError();

				// The last entry is removed first so that index size-2 is still the left operand
				// when it is replaced.
				out.remove(size-1);
				out.set(size-2, SqlToken.withValue(SqlToken.INTEGER_VALUE, Integer.valueOf(value)));
			}
			else
				out.add(sign);
		}

		// Additive operators after the signed term chain from left to right, e.g. -5 86 2 gives
		// -5, 2, 86 token.
		parseArithTail(out);
	}

	private void parseArithTail(XArray out) {
		if (current.getCode() == 86) {
			final SqlToken op = current;
			expect(86);
			parseTerm(out);
			out.add(op);

			parseArithTail(out);
		}
	}

	private void parseTerm(XArray out) {
		parseFactor(out);
		parseTermTail(out);
	}

	/**
	 * Any code-57 token acts as the operator here, whatever its text.
	 */
	private void parseTermTail(XArray out) {
		if (current.getCode() == 57) {
			final SqlToken op = current;
			expect(57);
			parseFactor(out);
			out.add(op);

			parseTermTail(out);
		}
	}

	/**
	 * A parenthesised expression is emitted without its parentheses. Any code other than 48 or 59
	 * must be one of the six that parseOperand accepts.
	 */
	private void parseFactor(XArray out) {
		switch (current.getCode()) {
			case 48: {
				expect(48);
				parseExpr(out);
				expect(31);
				break;
			}

			case 59: {
				accept(out, 59);
				break;
			}

			default: {
				parseOperand(out);
				break;
			}
		}
	}

	/**
	 * The opening 48 is dropped here and parseTypeSpec drops the matching 31; without a 48 the
	 * item keeps only its 22 token.
	 */
	private void parseIntervalOrTail(XArray out) {
		if (current.getCode() == 48) {
			expect(48);
			parseTypeSpec(out);
		}
	}

	/**
	 * Every branch consumes the closing 31. Branch 30 stores [name, 30 token] in postfix order,
	 * branch 57 stores nothing, and a name is stored on its own.
	 */
	private void parseTypeSpec(XArray out) {
		switch (current.getCode()) {
			case 30: {
				final SqlToken type = current;
				final int code = current.getCode();
				expect(code);
				accept(out, 59);
				expect(31);
				out.add(type);
				break;
			}

			case 57: {
				final int code = current.getCode();
				expect(code);
				expect(31);
				break;
			}

			case 59: {
				final int code = current.getCode();
				accept(out, code);
				expect(31);
				break;
			}

			default: {
				fail();
			}
		}
	}
}
