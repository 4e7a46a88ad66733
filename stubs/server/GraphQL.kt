// The stand-in for the app's backend (the real backend is not in this project): GraphQL answered from the store.
package com.dratetor.gen2.standin

import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.Document
import graphql.language.EnumValue
import graphql.language.Field
import graphql.language.FloatValue
import graphql.language.FragmentDefinition
import graphql.language.FragmentSpread
import graphql.language.InlineFragment
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.StringValue
import graphql.language.Value
import graphql.language.VariableReference
import graphql.parser.InvalidSyntaxException
import graphql.parser.Parser
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The signed-in caller of one request. */
class Caller(val user: Row, val tenant: Row?, val checkpoints: Set<String>)

/**
 * Runs a GraphQL document: each root field is answered by name — a named operation the app sends,
 * or the generic entity fields `searchXs(request)`, `xs`, `x(pid)`, `upsertX(input)`, `deleteX(pid)` —
 * and the answer is cut down to the selection set, following references and child collections.
 */
class GraphQL(private val store: Store, private val operations: Operations) {

    /** A root field as handlers see it: its arguments with variables already filled in. */
    class Call(val name: String, val args: JsonObject, val field: Field)

    fun execute(query: String, variables: JsonObject, operationName: String?, caller: Caller): JsonObject {
        val document: Document = try {
            Parser.parse(query)
        } catch (e: InvalidSyntaxException) {
            return errorsOnly("The query could not be read: ${e.message}")
        }
        val operations = document.getDefinitionsOfType(OperationDefinition::class.java)
        /**
         * When operationName names no operation in the document, or is absent while the document
         * holds several, this stub falls back to the first operation. The GraphQL spec makes both
         * cases a request error.
         */
        val operation = operations.firstOrNull { operationName != null && it.name == operationName }
            ?: operations.firstOrNull()
            ?: return errorsOnly("The document holds no operation.")
        val fragments = document.getDefinitionsOfType(FragmentDefinition::class.java).associateBy { it.name }
        // Declared defaults fill in variables the request left out.
        val vars = JsonObject(buildMap<String, JsonElement> {
            // A variable the request leaves out that has no declared default ends up as null when
            // an argument refers to it. This stub never checks variables against their declared
            // types, whereas the spec rejects a missing or mistyped value for a non-null variable.
            operation.variableDefinitions.forEach { def -> def.defaultValue?.let { put(def.name.orEmpty(), toJson(it, JsonObject(emptyMap()))) } }
            putAll(variables)
        })
        val errors = mutableListOf<JsonElement>()
        val data = buildJsonObject {
            // Nothing is checked against a schema before fields run, and the operation's type
            // (query or mutation) is ignored. Under the GraphQL spec a document naming an unknown
            // field fails validation and gets no data at all. Here an unknown root field fails
            // only its own key, with null and an error, and an unknown nested field simply comes
            // back as null.
            for (field in fields(operation.selectionSet, fragments)) {
                val key = field.alias ?: field.name
                val args = JsonObject(field.arguments.associate { it.name to toJson(it.value, vars) })
                try {
                    val value = resolveRoot(Call(field.name, args, field), caller)
                    put(key, project(value, field.selectionSet, fragments))
                } catch (e: FieldError) {
                    put(key, JsonNull)
                    errors += buildJsonObject {
                        put("message", e.message)
                        put("path", buildJsonArray { add(JsonPrimitive(key)) })
                    }
                }
            }
        }
        return buildJsonObject {
            put("data", data)
            if (errors.isNotEmpty()) put("errors", JsonArray(errors))
        }
    }

    private fun errorsOnly(message: String) = buildJsonObject {
        put("errors", buildJsonArray { add(buildJsonObject { put("message", message) }) })
    }

    /** Named operations first, then the entity fields by naming convention. */
    private fun resolveRoot(call: Call, caller: Caller): JsonElement {
        operations.answer(call, caller)?.let { return it }
        val name = call.name
        val entities = store.entities
        if (name.startsWith("search")) {
            store.entityByPlural(name.removePrefix("search"))?.let { entity ->
                return operations.entities.search(entity, call.args["request"] as? JsonObject ?: call.args, caller)
            }
        }
        if (name.startsWith("upsert")) {
            store.entityBySingle(name.removePrefix("upsert"))?.let { entity ->
                val input = call.args["input"] as? JsonObject ?: throw FieldError("$name needs an input.")
                operations.entities.checkWrite(entity, caller)
                return JsonObject(operations.entities.upsert(entity, input, caller))
            }
        }
        if (name.startsWith("delete")) {
            store.entityBySingle(name.removePrefix("delete"))?.let { entity ->
                operations.entities.checkWrite(entity, caller)
                operations.entities.delete(entity, call.args["pid"].text() ?: throw FieldError("$name needs a pid."), caller)
                return JsonPrimitive(true)
            }
        }
        entities.firstOrNull { store.single(it) == name }?.let { entity ->
            val pid = call.args["pid"].text() ?: throw FieldError("$name needs a pid.")
            val row = store.get(pid)?.takeIf { store.entityOf(pid) == entity } ?: return JsonNull
            return if (operations.entities.visible(entity, row, caller)) JsonObject(row) else JsonNull
        }
        store.entityByPlural(name)?.let { entity ->
            val request = buildJsonObject { call.args["tenantCode"]?.let { put("tenantCode", it) } }
            return (operations.entities.search(entity, request, caller)["rows"] as JsonArray)
        }
        throw FieldError("The server has no field \"$name\".")
    }

    /** The selected fields of [set], with fragments spread in. */
    private fun fields(set: SelectionSet?, fragments: Map<String, FragmentDefinition>): List<Field> =
        set?.selections.orEmpty().flatMap { selection ->
            when (selection) {
                is Field -> listOf(selection)
                is InlineFragment -> fields(selection.selectionSet, fragments)
                is FragmentSpread -> fields(fragments[selection.name]?.selectionSet, fragments)
                else -> emptyList()
            }
        }

    /**
     * Cuts [value] down to [set]. A reference (`{pid}`) is followed to its stored row; a field the
     * object lacks is looked up as a child collection of the stored row with the same pid.
     */
    private fun project(value: JsonElement, set: SelectionSet?, fragments: Map<String, FragmentDefinition>): JsonElement {
        if (set == null) return value
        return when (value) {
            is JsonArray -> JsonArray(value.map { project(it, set, fragments) })
            is JsonObject -> {
                val stored = store.get(Store.refPid(value))
                val source: Map<String, JsonElement> = if (stored != null && value.size == 1) stored else value
                buildJsonObject {
                    for (field in fields(set, fragments)) {
                        val key = field.alias ?: field.name
                        if (field.name == "__typename") {
                            put(key, store.entityOf(Store.refPid(value)) ?: "Object")
                            continue
                        }
                        val own = source[field.name] ?: stored?.get(field.name)
                        val child: JsonElement = when {
                            own == null || own is JsonNull -> {
                                val rows = if (own == null && field.selectionSet != null && stored != null) store.collection(stored, field.name) else null
                                rows?.let { list -> JsonArray(list.map { JsonObject(it) }) } ?: JsonNull
                            }
                            own is JsonArray && field.selectionSet != null ->
                                JsonArray(own.map { item -> if (isReference(item)) store.deref(item)?.let { JsonObject(it) } ?: item else item })
                            else -> own
                        }
                        put(key, project(child, field.selectionSet, fragments))
                    }
                }
            }
            else -> value
        }
    }

    /** A bare reference to a stored row: `{pid}` alone, or a pid string in a list of references. */
    private fun isReference(item: JsonElement): Boolean =
        (item is JsonObject && item.keys == setOf("pid")) || (item is JsonPrimitive && item.isString && store.get(item.content) != null)

    /** A parsed argument value as JSON, variables substituted. */
    private fun toJson(value: Value<*>, vars: JsonObject): JsonElement = when (value) {
        is VariableReference -> vars[value.name] ?: JsonNull
        is StringValue -> JsonPrimitive(value.value)
        is IntValue -> JsonPrimitive(value.value.toLong())
        is FloatValue -> JsonPrimitive(value.value.toDouble())
        is BooleanValue -> JsonPrimitive(value.isValue)
        is EnumValue -> JsonPrimitive(value.name)
        is NullValue -> JsonNull
        is ArrayValue -> JsonArray(value.values.map { toJson(it, vars) })
        is ObjectValue -> JsonObject(value.objectFields.associate { it.name to toJson(it.value, vars) })
        else -> JsonNull
    }
}

/** The argument as an object, or empty. */
fun JsonObject.obj(name: String): JsonObject = this[name] as? JsonObject ?: JsonObject(emptyMap())

fun JsonElement?.asObject(): JsonObject? = this as? JsonObject

fun JsonElement.objOrEmpty(): JsonObject = runCatching { jsonObject }.getOrDefault(JsonObject(emptyMap()))
