/*
 * Parses SCIM filter text and PATCH path text into trees of the ScimFilter grammar's parser. Any
 * syntax error from the lexer or the parser becomes an IllegalArgumentException, which ends
 * parsing at the first error. Both public methods share parse and differ only in the start rule
 * they pass.
 */
package com.valvotra.scim.filter;

import java.util.function.Function;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Parses SCIM filters and PATCH paths with the ScimFilter grammar.
 */
public final class FilterContextFactory {
    private FilterContextFactory() {}

    /**
     * @throws IllegalArgumentException when the filter is malformed
     */
    public static ScimFilterParser.FilterContext parseFilter(String filter) {
        return parse(filter, ScimFilterParser::filter);
    }

    /**
     * @throws IllegalArgumentException when the path is malformed; an empty path is valid
     */
    public static ScimFilterParser.PatchPathContext parsePatchPath(String path) {
        return parse(path, ScimFilterParser::patchPath);
    }

    private static <T> T parse(String text, Function<ScimFilterParser, T> rule) {
        // Null text is rejected before lexing, with the message "Missing filter" even when the
        // text is a PATCH path.
        if (text == null) {
            throw new IllegalArgumentException("Missing filter");
        }
        BaseErrorListener failOnError = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
                // Throwing here stops at the first syntax error; charPositionInLine is ANTLR's
                // 0-based column within the line.
                throw new IllegalArgumentException("Invalid filter '" + text + "' at " + charPositionInLine + ": " + msg);
            }
        };
        ScimFilterLexer lexer = new ScimFilterLexer(CharStreams.fromString(text));
        // The default listeners are removed first; otherwise ANTLR's console listener would also
        // print each error.
        lexer.removeErrorListeners();
        lexer.addErrorListener(failOnError);
        ScimFilterParser parser = new ScimFilterParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(failOnError);
        return rule.apply(parser);
    }
}
