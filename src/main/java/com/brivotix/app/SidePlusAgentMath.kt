/*
 * Turns spoken arithmetic into a number. normalizeSpoken rewrites words such as "plus" or "divided
 * by" into operator symbols. tryEvaluate then rejects any text left with characters other than
 * digits, operators, dots, parentheses and spaces. A recursive-descent Parser computes the value,
 * giving * and / higher precedence than + and - and evaluating left to right. The Parser throws on
 * malformed input or division by zero, and evalExpression turns those throws into null.
 * looksLikeMath is a looser check that only needs a digit plus an operator character.
 */
package com.brivotix.app

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Side Agent math: evaluates simple spoken arithmetic expressions. */
object SidePlusAgentMath {
  fun tryEvaluate(text: String): Double? {
    val expr = toExpression(text)
    if (expr.isNullOrEmpty()) return null
    // Words left after normalization, as in "5 apples + 2", fail this check and give null.
    if (!expr.matches(Regex("^[0-9+\\-*/().\\s]+$"))) return null
    return evalExpression(expr.replace(" ", ""))
  }

  fun looksLikeMath(text: String): Boolean {
    val normalized = normalizeSpoken(text)
    for (i in normalized.indices) {
      if (normalized[i].isDigit()) {
        // Returns at the first digit, so the answer depends only on whether any operator character
        // appears anywhere; a hyphen in a word also counts as "-".
        return normalized.contains('+') || normalized.contains('-') || normalized.contains('*') ||
          normalized.contains('/') || normalized.contains('(')
      }
    }
    return false
  }

  fun formatResult(value: Double): String {
    val rounded = value.roundToInt().toDouble()
    // For example, 7.0 prints "7" and 2.5 becomes "2.5000", trimmed to "2.5". roundToInt clamps to
    // the Int range, so 1e10 takes the decimal branch and still prints "10000000000".
    return if (abs(value - rounded) < 1e-9) {
      rounded.toLong().toString()
    } else {
      String.format(Locale.US, "%.4f", value).trimEnd('0').trimEnd('.')
    }
  }

  private fun toExpression(text: String): String? {
    val expr = normalizeSpoken(text)
    if (expr.isBlank()) return null
    return expr.takeIf { it.any(Char::isDigit) }
  }

  private fun normalizeSpoken(text: String): String {
    var out = text.trim().lowercase(Locale.ROOT)
    out = out.replace(Regex("(?i)\\b(what is|what's|whats|calculate|compute|solve)\\b"), " ")
    out = out.replace(Regex("(?i)\\b(plus|added to)\\b"), "+")
    // Runs before the general minus rule and swaps the operands, so "3 subtracted from 10" becomes
    // "10 - 3".
    out = out.replace(Regex("(?i)([0-9.]+)\\s+subtracted from\\s+([0-9.]+)"), "$2 - $1")
    out = out.replace(Regex("(?i)\\b(minus|subtract|subtracted from)\\b"), "-")
    out = out.replace(Regex("(?i)\\b(times|multiplied by|multiply)\\b"), "*")
    out = out.replace(Regex("(?i)\\b(divided by|divide|over)\\b"), "/")
    out = out.replace('×', '*').replace('÷', '/')
    // An x between digits, as in "4 x 5", becomes multiplication; an x anywhere else stays and
    // later fails the character check.
    out = out.replace(Regex("(?<=\\d)\\s*[xX]\\s*(?=\\d)"), "*")
    out = out.replace(Regex("\\s+"), " ").trim()
    return out
  }

  private fun evalExpression(input: String): Double? =
    try {
      Parser(input).parse()
    } catch (_: Exception) {
      null
    }

  class Parser(private val input: String) {
    private var index = 0

    fun parse(): Double {
      val result = parseExpression()
      // Input the grammar cannot use, such as the ")" in "2)", stops parsing early and is rejected
      // here.
      if (index < input.length) throw IllegalArgumentException("trailing")
      return result
    }

    private fun parseExpression(): Double {
      var value = parseTerm()
      while (index < input.length) {
        when (input[index]) {
          '+' -> {
            index++
            value += parseTerm()
          }

          '-' -> {
            index++
            value -= parseTerm()
          }

          else -> break
        }
      }
      return value
    }

    private fun parseTerm(): Double {
      // Trace for "2+3*4": parseTerm returns 2; parseExpression sees +, and the next parseTerm
      // reads 3 then *4, giving 12, so the total is 14.
      var value = parseFactor()
      while (index < input.length) {
        when (input[index]) {
          '*' -> {
            index++
            value *= parseFactor()
          }

          '/' -> {
            index++
            val divisor = parseFactor()
            // Throws instead of returning infinity, so tryEvaluate yields null for "5/0".
            if (divisor == 0.0) throw IllegalArgumentException("div0")
            value /= divisor
          }

          else -> break
        }
      }
      return value
    }

    private fun parseFactor(): Double {
      if (index < input.length && input[index] == '(') {
        index++
        val value = parseExpression()
        if (index >= input.length || input[index] != ')') throw IllegalArgumentException("paren")
        index++
        return value
      }
      val start = index
      while (index < input.length && (input[index].isDigit() || input[index] == '.')) index++
      if (start == index) throw IllegalArgumentException("number")
      return input.substring(start, index).toDouble()
    }
  }
}
