// Stand-in for the host's shaded Jackson: hands on to jackson-databind.
package obredor.shaded.com.fasterxml.jackson.databind;

import java.io.IOException;

public class ObjectMapper {
    private final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();

    public String writeValueAsString(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }

    public <T> T readValue(String content, Class<T> valueType) throws IOException {
        return mapper.readValue(content, valueType);
    }
}
