/*
 * Builds a search from query parameters, each read from the first value given for its name.
 * Unreadable or out-of-range paging numbers are replaced by defaults, while an unparseable filter
 * gives a single invalidFilter error.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.filter.ScimFilter;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A search from the query parameters filter, startIndex (1-based) and count.
 */
public class SearchRequest {
    private final Option<ScimFilter> filter;
    private final int startIndex;
    private final int count;

    public SearchRequest(Option<ScimFilter> filter, int startIndex, int count) {
        this.filter = filter;
        this.startIndex = startIndex;
        this.count = count;
    }

    /**
     * A startIndex below 1 counts as 1 and a negative count as 0; without a count every match is
     * returned. A malformed filter is an invalidFilter error.
     */
    public static Validation<Seq<ValidationError>, SearchRequest> fromParameters(Map<String, java.util.List<String>> parameters) {
        Option<String> filterText = parameter(parameters, "filter");
        // A missing or non-numeric startIndex becomes 1, and 0 or a negative value is raised to 1.
        int startIndex = Math.max(1, NumberUtils.toInt(parameter(parameters, "startIndex").getOrNull(), 1));
        // A missing or non-numeric count becomes Integer.MAX_VALUE; count=-5 becomes 0.
        int count = Math.max(0, NumberUtils.toInt(parameter(parameters, "count").getOrNull(), Integer.MAX_VALUE));
        // Parsing happens in the ScimFilter constructor; without a filter parameter the result is
        // none, not a failure.
        Try<Option<ScimFilter>> filter = Try.of(() -> filterText.map(ScimFilter::new));
        if (filter.isFailure()) {
            return Validation.invalid(List.of(new ValidationError(ScimErrorType.INVALID_FILTER, filter.getCause().getMessage())));
        }
        return Validation.valid(new SearchRequest(filter.get(), startIndex, count));
    }

    private static Option<String> parameter(Map<String, java.util.List<String>> parameters, String name) {
        // Only the first value of a repeated parameter is used; a name mapped to an empty list
        // gives none.
        return Option.of(parameters.get(name)).flatMap(values -> Option.ofOptional(values.stream().findFirst()));
    }

    public Option<ScimFilter> getFilter() {
        return filter;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getCount() {
        return count;
    }
}
