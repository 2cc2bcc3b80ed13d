package com.valvotra.scim.patch;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.filter.FilterContextFactory;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.evaluation.json.JsonContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContext;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.util.Locale;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Reads the operations of a SCIM PATCH body and applies them to a resource's JSON document.
 */
public final class PatchRequest {
    private PatchRequest() {}

    /**
     * Each operation needs an op of add, remove or replace (in any case) and a valid path, which
     * may be empty or left out.
     */
    public static Validation<Seq<ValidationError>, List<PatchOperation>> parse(Option<JSONObject> body) {
        if (body.isEmpty()) {
            return ValidationError.emptyBody();
        }
        if (!body.get().has("Operations")) {
            return ValidationError.<List<PatchOperation>>requiredAttributeMissing("Operations").mapError(List::of);
        }
        return Validation.sequence(JsonUtils.jsonObjectStream(body.get().opt("Operations")).map(PatchRequest::toOperation))
                .map(List::ofAll);
    }

    private static Validation<Seq<ValidationError>, PatchOperation> toOperation(JSONObject json) {
        String op = json.optString("op", "");
        Try<PatchOperation.Type> type = Try.of(() -> PatchOperation.Type.valueOf(op.toUpperCase(Locale.ROOT)));
        if (type.isFailure()) {
            return ValidationError.invalidAttributeSeq("op", "must be add, remove or replace, found: '" + op + "'");
        }
        String rawPath = json.optString("path", "");
        return Try.of(() -> FilterContextFactory.parsePatchPath(rawPath))
                .map(path -> new PatchOperation(type.get(), path, rawPath, json.opt("value")))
                .toValidation(e -> (Seq<ValidationError>) List.of(new ValidationError(ScimErrorType.INVALID_PATH, e.getMessage())));
    }

    /**
     * Applies the operations in order and stops at the first that fails.
     */
    public static Validation<Seq<ValidationError>, JSONObject> applyAll(Seq<PatchOperation> operations, JSONObject resource) {
        for (PatchOperation operation : operations) {
            Validation<ValidationError, Void> result = apply(operation, resource);
            if (result.isInvalid()) {
                return Validation.invalid(List.of(result.getError()));
            }
        }
        return Validation.valid(resource);
    }

    /**
     * Without a path the value holds attributes to add or replace. A path with a value filter,
     * e.g. emails[type eq "work"].value, applies to the sub-attribute, or to the whole element, of
     * every matching element.
     */
    static Validation<ValidationError, Void> apply(PatchOperation operation, JSONObject resource) {
        JsonContainerContext root = new JsonContainerContext(resource);
        ScimFilterParser.PatchPathContext path = operation.getPath();
        if (path.attrPath() == null) {
            return operation.getType().fold(
                    () -> root.addValue(operation.getValue()),
                    () -> Validation.invalid(new ValidationError(ScimErrorType.INVALID_PATH, "remove needs a path")),
                    () -> root.replace(operation.getValue()));
        }
        Seq<String> attrPath = PatchUtil.toPathList(path.attrPath());
        if (path.expr() == null) {
            return applyAt(operation, root, attrPath);
        }
        Seq<String> subAttribute = Option.of(path.ATTRNAME()).map(ParseTree::getText).toList();
        return firstInvalid(root.<MutationContext>resolve(attrPath)
                .filter(mc -> mc instanceof MutationContainerContext)
                .flatMap(mc -> ((MutationContainerContext) mc).getByValueSelectionFilter(path.expr()))
                .map(element -> applyAt(operation, (MutationContainerContext) element, subAttribute)));
    }

    /**
     * add merges into an existing object or array and sets a missing value; replace overwrites or
     * sets; remove drops what is there.
     */
    private static Validation<ValidationError, Void> applyAt(PatchOperation operation, MutationContainerContext parent, Seq<String> path) {
        List<MutationContext> existing = parent.resolve(path);
        Object value = operation.getValue();
        return operation.getType().fold(
                () -> existing.isEmpty()
                        ? parent.insertValue(path, value)
                        : firstInvalid(existing.map(mc -> mc instanceof MutationContainerContext ? ((MutationContainerContext) mc).addValue(value) : mc.replace(value))),
                () -> firstInvalid(existing.map(MutationContext::remove)),
                () -> existing.isEmpty()
                        ? parent.insertValue(path, value)
                        : firstInvalid(existing.map(mc -> mc.replace(value))));
    }

    private static Validation<ValidationError, Void> firstInvalid(List<Validation<ValidationError, Void>> results) {
        return results.find(Validation::isInvalid).getOrElse(Validation.valid(null));
    }
}
