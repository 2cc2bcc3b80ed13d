package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * An object or array of a resource's JSON document, which can also take new values.
 */
public interface MutationContainerContext extends MutationContext {
    List<MutationContext> getElementByKey(String key);

    /**
     * The contained elements that match a value filter, e.g. the entries of emails that match
     * type eq "work".
     */
    List<MutationContext> getByValueSelectionFilter(ParseTree filter);

    Validation<ValidationError, Void> insertValue(Seq<String> path, Object value);

    Validation<ValidationError, Void> addValue(Object value);

    <T extends MutationContext> List<T> resolve(Seq<String> path);
}
