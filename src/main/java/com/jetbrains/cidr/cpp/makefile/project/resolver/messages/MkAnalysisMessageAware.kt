package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

/**
 * A lexer result that becomes an analysis message of severity [TSeverity].
 */
interface MkAnalysisMessageAware<TSeverity : MkMessage<TSeverity>, TMessage : MakefileAnalysisMessage> {
  fun toAnalysisMessage(): TMessage
}
