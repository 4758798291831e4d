/*
 * Serves storage rules as JSON over two GET endpoints under "storageRules". Each request fetches
 * the full rule list from the native layer again, with no caching. The single-rule endpoint
 * narrows that list with a predicate from ResourceHelper. It answers 404 when nothing matches.
 */
package com.ibm.sp.restservices.tiering.endpoints.storagerules;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ibm.sp.restservices.RESTServicesHandler;
import com.ibm.sp.restservices.natives.SCNatives;
import com.ibm.sp.restservices.tiering.endpoints.ResourceHelper;
import com.ibm.sp.restservices.tiering.resources.StorageRule;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("storageRules")
public class TieringStorageRuleService {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllStorageRules() throws JsonProcessingException {
        List<StorageRule> storageRules = SCNatives.tieringNativeGetStorageRules();
        return Response.ok().entity(RESTServicesHandler.OBJECT_MAPPER.writeValueAsString(storageRules)).build();
    }

    @GET
    @Path("{storageRule}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAStorageRule(@PathParam("storageRule") String storageRule) throws JsonProcessingException {
        List<StorageRule> storageRules = SCNatives.tieringNativeGetStorageRules();
        // Keeps the result as a list, so a match is still returned as a JSON array, not as a
        // single object.
        storageRules = storageRules
                .stream()
                .filter(ResourceHelper.compareThisStorageRule(storageRule))
                .collect(Collectors.toList());
        // An empty list after filtering means no rule matched the path value, so the response is
        // 404 with no body.
        if (!storageRules.isEmpty())
            return Response.ok().entity(RESTServicesHandler.OBJECT_MAPPER.writeValueAsString(storageRules)).build();
        return Response.status(Response.Status.NOT_FOUND).build();
    }

}
