package com.valvotra.scim;

import io.prometheus.client.Counter;

public final class ScimLib {
    private ScimLib() {}

    public static final class Metrics {
        private Metrics() {}

        /**
         * Search filters translated into directory queries, labelled "true" when translated and
         * "false" when not.
         */
        public static final Counter filterTransformationsTotal = Counter.build()
                .name("scim_filter_transformations_total")
                .help("SCIM search filters transformed into directory queries.")
                .labelNames("success")
                .register();
    }
}
