/*
 * Splits the criteria into tokens (parentheses, runs of = ! < >, quoted strings with backslash
 * escapes, and other words that stop at whitespace or those signs), then a recursive-descent
 * parser turns each term into a closure over Node.values and folds them left to right, with and
 * binding tighter than or. A token left over after the outermost or-expression, or a missing
 * property, operator or value, throws BadCriteria; != and doesNotContain match only nodes that
 * have the property.
 */
package dev.stave.stubs.mediaserver

// Part of the MinimServer stand-in (see MediaServerStub.kt): the UPnP ContentDirectory search grammar.
//   searchCrit := '*' | orExp        orExp := andExp ('or' andExp)*      andExp := term ('and' term)*
//   term := '(' orExp ')' | property binOp "quoted value" | property 'exists' ('true'|'false')
//   binOp := = != < <= > >= contains doesNotContain derivedfrom     (values: \" and \\ escapes)
// String comparisons ignore case; < <= > >= compare numbers when both sides are numbers.

class BadCriteria(message: String) : Exception(message)

/** Parses [criteria] into a test on a [Node]; throws [BadCriteria]. */
fun parseCriteria(criteria: String): (Node) -> Boolean {
    if (criteria.isBlank() || criteria.trim() == "*") return { true }
    val p = CriteriaParser(tokenize(criteria))
    val test = p.orExp()
    if (p.pos != p.tokens.size) throw BadCriteria("unexpected '${p.tokens[p.pos].text}'")
    return test
}

private class Token(val text: String, val quoted: Boolean)

private fun tokenize(s: String): List<Token> {
    val out = ArrayList<Token>()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c.isWhitespace() -> i++
            c == '(' || c == ')' -> { out += Token(c.toString(), false); i++ }
            c == '"' -> {
                val sb = StringBuilder(); i++
                while (true) {
                    if (i >= s.length) throw BadCriteria("unterminated string")
                    val d = s[i++]
                    if (d == '"') break
                    if (d == '\\' && i < s.length) sb.append(s[i++]) else sb.append(d)
                }
                out += Token(sb.toString(), true)
            }
            c in "=!<>" -> {
                val start = i
                while (i < s.length && s[i] in "=!<>") i++
                out += Token(s.substring(start, i), false)
            }
            else -> {
                val start = i
                while (i < s.length && !s[i].isWhitespace() && s[i] !in "()\"=!<>") i++
                out += Token(s.substring(start, i), false)
            }
        }
    }
    return out
}

private class CriteriaParser(val tokens: List<Token>) {
    var pos = 0

    private fun peekWord(word: String) =
        pos < tokens.size && !tokens[pos].quoted && tokens[pos].text.equals(word, ignoreCase = true)

    private fun next(what: String): Token = tokens.getOrNull(pos++) ?: throw BadCriteria("missing $what")

    fun orExp(): (Node) -> Boolean {
        var left = andExp()
        while (peekWord("or")) { pos++; val l = left; val r = andExp(); left = { l(it) || r(it) } }
        return left
    }

    private fun andExp(): (Node) -> Boolean {
        var left = term()
        while (peekWord("and")) { pos++; val l = left; val r = term(); left = { l(it) && r(it) } }
        return left
    }

    private fun term(): (Node) -> Boolean {
        if (peekWord("(")) {
            pos++
            val inner = orExp()
            if (!peekWord(")")) throw BadCriteria("missing ')'")
            pos++
            return inner
        }
        val property = next("property").takeIf { !it.quoted && it.text != ")" }?.text ?: throw BadCriteria("expected a property")
        val op = next("operator").text.lowercase()
        val valueToken = next("value")
        if (op == "exists") {
            val want = when (valueToken.text.lowercase()) { "true" -> true; "false" -> false; else -> throw BadCriteria("exists needs true or false") }
            return { it.values(property).isNotEmpty() == want }
        }
        if (!valueToken.quoted) throw BadCriteria("value of $property must be quoted")
        val v = valueToken.text
        return when (op) {
            "=" -> { n -> n.values(property).any { it.equals(v, ignoreCase = true) } }
            "!=" -> { n -> n.values(property).let { vs -> vs.isNotEmpty() && vs.none { it.equals(v, ignoreCase = true) } } }
            "contains" -> { n -> n.values(property).any { it.contains(v, ignoreCase = true) } }
            "doesnotcontain" -> { n -> n.values(property).let { vs -> vs.isNotEmpty() && vs.none { it.contains(v, ignoreCase = true) } } }
            "derivedfrom" -> { n -> n.values(property).any { it.equals(v, ignoreCase = true) || it.startsWith("$v.", ignoreCase = true) } }
            "<" -> { n -> n.values(property).any { compare(it, v) < 0 } }
            "<=" -> { n -> n.values(property).any { compare(it, v) <= 0 } }
            ">" -> { n -> n.values(property).any { compare(it, v) > 0 } }
            ">=" -> { n -> n.values(property).any { compare(it, v) >= 0 } }
            else -> throw BadCriteria("unknown operator '$op'")
        }
    }

    private fun compare(a: String, b: String): Int {
        val x = a.toDoubleOrNull(); val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b, ignoreCase = true)
    }
}
