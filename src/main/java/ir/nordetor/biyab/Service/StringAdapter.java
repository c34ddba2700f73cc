/*
 * Deserializes JSON to the requested type, but returns null for the string values "NODATA", "[]"
 * or empty.
 */
package ir.nordetor.biyab.Service;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

class StringAdapter implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            String s = json.getAsString();
            // A real empty JSON array or an object makes getAsString throw, so it skips this check
            // and goes to Gson.
            if(s.equals("NODATA") || s.equals("[]") || s.equals(""))
                return null;
        } catch (IllegalStateException | UnsupportedOperationException e) {
        }
        // This new Gson lacks this adapter, so nested fields skip the null rule.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(json, typeOfT);
    }
}
