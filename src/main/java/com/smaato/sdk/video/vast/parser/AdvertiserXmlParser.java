/*
 * Builds an Advertiser model from the current XML element by sending the id attribute and the
 * element text into a builder. Only failures to read the text are collected. They are returned as
 * parse errors next to the built result.
 */
package com.smaato.sdk.video.vast.parser;

import androidx.annotation.NonNull;

import com.smaato.sdk.video.vast.model.Advertiser;

import java.util.ArrayList;
import java.util.List;

class AdvertiserXmlParser implements XmlClassParser<Advertiser> {

    public static final String ELEMENT_NAME = "Advertiser";

    @NonNull
    @Override
    public ParseResult<Advertiser> parse(@NonNull RegistryXmlParser domParser) {
        final Advertiser.Builder builder = new Advertiser.Builder();
        final List<ParseError> parseErrors = new ArrayList<>();

        // An unreadable id is dropped, so the result can lack an id with no error recorded. An
        // unreadable name adds an error tagged with the Advertiser element name.
        domParser
                .parseStringAttribute("id", builder::setId, AdvertiserXmlParser::ignoreParseError)
                .parseString(builder::setName, parseError -> addNameError(parseErrors, parseError));

        // A result is built even when errors were recorded, so callers receive both together.
        return new ParseResult.Builder<Advertiser>()
                .setResult(builder.build())
                .setErrors(parseErrors)
                .build();
    }

    private static void addNameError(List<ParseError> parseErrors, Exception e) {
        Exception exception = new Exception("Unable to parse Advertiser name value", e);
        parseErrors.add(ParseError.buildFrom(ELEMENT_NAME, exception));
    }

    private static void ignoreParseError(ParseError parseError) {
        // we don't do anything with parseError now
    }
}
