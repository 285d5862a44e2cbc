// Stand-in of CLion for running the Makefile plug-in outside it: the Shell plug-in's element types that its lexer gives.
package com.intellij.sh;

import com.intellij.psi.tree.IElementType;

public interface ShTypes {
  IElementType WORD = new IElementType("WORD");
  IElementType ASSIGN = new IElementType("=");
  IElementType INT = new IElementType("INT");
  IElementType VARIABLE = new IElementType("VARIABLE");
  IElementType DOLLAR = new IElementType("$");
  IElementType RAW_STRING = new IElementType("RAW_STRING");
  IElementType STRING_BEGIN = new IElementType("STRING_BEGIN");
  IElementType STRING_CONTENT = new IElementType("STRING_CONTENT");
  IElementType STRING_END = new IElementType("STRING_END");
  IElementType OPEN_BACKQUOTE = new IElementType("OPEN_BACKQUOTE");
  IElementType CLOSE_BACKQUOTE = new IElementType("CLOSE_BACKQUOTE");
  IElementType LEFT_PAREN = new IElementType("(");
  IElementType RIGHT_PAREN = new IElementType(")");
  IElementType AND_AND = new IElementType("&&");
  IElementType OR_OR = new IElementType("||");
  IElementType SEMI = new IElementType(";");
  IElementType CASE_END = new IElementType(";;");
  IElementType LINEFEED = new IElementType("\\n");
  IElementType PIPE = new IElementType("|");
  IElementType AMP = new IElementType("&");
  IElementType LT = new IElementType("<");
  IElementType GT = new IElementType(">");
  IElementType SHIFT_RIGHT = new IElementType(">>");
  IElementType REDIRECT_GREATER_AMP = new IElementType(">&");
  IElementType HEREDOC_MARKER_TAG = new IElementType("<<");
  IElementType IF = new IElementType("if");
  IElementType THEN = new IElementType("then");
  IElementType ELSE = new IElementType("else");
  IElementType ELIF = new IElementType("elif");
  IElementType FI = new IElementType("fi");
  IElementType WHILE = new IElementType("while");
  IElementType DO = new IElementType("do");
  IElementType DONE = new IElementType("done");
  IElementType CASE = new IElementType("case");
  IElementType ESAC = new IElementType("esac");
}
