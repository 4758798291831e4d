/*
 * Serves the storage rule REST endpoints under servers/{server}. Writes first check the caller's
 * role and turn the JSON body and path into a StorageRule plus the set of supplied fields. They
 * then pass that rule and set to ResourceHelper.doCreateOrUpdate, except delete, which builds its
 * command directly. Reads fetch every rule from the native layer and filter by server and rule
 * name in memory, ignoring case. Native failures become 422 with the APIResult body, unreadable
 * JSON becomes 400, and successful writes return 204.
 */
package com.ibm.sp.restservices.tiering.endpoints.servers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ibm.sp.restservices.RESTServicesHandler;
import com.ibm.sp.restservices.RestConstants;
import com.ibm.sp.restservices.RestUtilities;
import com.ibm.sp.restservices.commands.InvalidCommandTypeException;
import com.ibm.sp.restservices.commands.StorageRuleCommandBuilder;
import com.ibm.sp.restservices.commands.StorageRuleCommandParameter;
import com.ibm.sp.restservices.commands.StorageRuleCommandType;
import com.ibm.sp.restservices.natives.SCNatives;
import com.ibm.sp.restservices.tiering.APIResult;
import com.ibm.sp.restservices.tiering.ExtendedProtectStatus;
import com.ibm.sp.restservices.tiering.endpoints.ResourceHelper;
import com.ibm.sp.restservices.tiering.resources.StorageRule;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 *
 * POST protect/servers/{server}/storageRules
 * GET protect/servers/{server}/storageRules
 * GET protect/servers/{server}/storageRules/{storageRule}
 * PUT protect/servers/{server}/storageRules/{storageRule}
 * DELETE protect/servers/{server}/storageRules/{storageRule}
 * GET protect/servers/{server}/storageRules/{storageRule}/sourceStoragePools
 *
 */
@Path("servers")
public class TieringServerService {

	public TieringServerService() {
	}

	@POST
	@Path("{server}/storageRules")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public javax.ws.rs.core.Response defineAStorageRule(@Context HttpServletRequest request,
						                  				@PathParam("server") String server,
						                  								String body) {
		// Defining a rule needs SYSTEM_ADMIN, and a failed check returns 401 before the body is
		// read.
		if (!RestUtilities.authorized(request, RestConstants.SYSTEM_ADMIN)) {
			return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.UNAUTHORIZED).build();
		}
		
		StorageRule storageRule;
		Set<StorageRuleCommandParameter> parameters;
		try {
			// The parameters set decides which fields the command carries, since
			// generateFullCommand writes only those in the set.
			storageRule = StorageRule.getStorageRule(body,
												 RESTServicesHandler.OBJECT_MAPPER);
			
			parameters = StorageRule.getFields(body,
										   RESTServicesHandler.OBJECT_MAPPER); // Re-reading the body to get the fields is not efficient.
			
			// getStorageRule returns a partially-filled storage rule; the server is set here
			// and the rest is filled in from the parameters.
			storageRule.setServer(server);
			storageRule = StorageRule.fill(storageRule, parameters);
		} catch (IOException e) {
			// Any IOException while reading or filling the rule, such as malformed JSON, returns
			// 400.
			return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).build();
		}
		
		
		// The caller's name from the request becomes the user argument of the native routing call.
		javax.ws.rs.core.Response response = ResourceHelper.doCreateOrUpdate(RestUtilities.getName(request),
										  				      server,
									      				      StorageRuleCommandType.DEFINE,
									      				      parameters,
									      				      storageRule);
		
		if(response.getStatus() != javax.ws.rs.core.Response.Status.NO_CONTENT.getStatusCode()) {
			return response;
		}

		return response;
	}
	
	@PUT
	@Path("{server}/storageRules/{storageRule}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public javax.ws.rs.core.Response updateAStorageRule(@Context HttpServletRequest request,
			                                            @PathParam("server") String server,
														@PathParam("storageRule") String storageRuleName,
						                  				String body) throws IOException {
		// Updating needs only STORAGE_RESTRICTED_ADMIN, while define and delete need SYSTEM_ADMIN.
		if (!RestUtilities.authorized(request, RestConstants.STORAGE_RESTRICTED_ADMIN)) {
			return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.UNAUTHORIZED).build();
		}

		StorageRule storageRule;
		Set<StorageRuleCommandParameter> parameters;
		try {
			storageRule = StorageRule.getStorageRule(body,
												 RESTServicesHandler.OBJECT_MAPPER);
			
			
			parameters = StorageRule.getFields(body,
										   RESTServicesHandler.OBJECT_MAPPER); // Re-reading the body to get the fields is not efficient.
		} catch (IOException e) {
			return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).build();
		}
		
		// NAME is always added and set from the path, overriding any name in the body. This way
		// the command always names the rule from the URL.
		parameters.add(StorageRuleCommandParameter.NAME);
		storageRule.setName(storageRuleName);
		
		javax.ws.rs.core.Response response = ResourceHelper.doCreateOrUpdate(RestUtilities.getName(request),
									      				      server,
									      				      StorageRuleCommandType.UPDATE,
									      				      parameters,
									      				      storageRule);
		
		if(response.getStatus() != javax.ws.rs.core.Response.Status.NO_CONTENT.getStatusCode()) {
			return response;
		}

		return response;
	}
	
	@DELETE
	@Path("{server}/storageRules/{storageRule}")
	public javax.ws.rs.core.Response deleteAStorageRule(@Context HttpServletRequest request,
			                                            @PathParam("server") String server,
														@PathParam("storageRule") String storageRule) {
		
		if (!RestUtilities.authorized(request, RestConstants.SYSTEM_ADMIN)) {
			return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.UNAUTHORIZED).build();
		}
		
		StorageRuleCommandBuilder builder;
		try {
			// Delete needs only the name, upper-cased here, so a path of r1 gives "DELETE STGRULE
			// R1". The checked exception must still be caught, although DELETE always has a case.
			builder = new StorageRuleCommandBuilder(StorageRuleCommandType.DELETE);
			builder.withParameter(StorageRuleCommandParameter.NAME,
								  storageRule.toUpperCase());
			
			// Only route the command if the destination is different from this server
			if(!SCNatives.tieringNativeGetServerName().equalsIgnoreCase(server)) {
				builder.routeTo(server);
			}
		} catch (InvalidCommandTypeException e) {
			return javax.ws.rs.core.Response.status(ExtendedProtectStatus.UNPROCESSABLE_ENTITY).build();
		}

		// The DELETE ordinal, 2, tells the native call which command type it carries.
		APIResult result = SCNatives.tieringNativeRouteCommand(RestUtilities.getName(request), 
				      												      	StorageRuleCommandType.DELETE.ordinal(), 
				      												      	builder.build());
		
		if (result.getResultCode() != 0) {
			return javax.ws.rs.core.Response.status(ExtendedProtectStatus.UNPROCESSABLE_ENTITY).entity(result).build();
		}

		// Unlike define and update, a successful delete returns 204 with no Location header.
		return javax.ws.rs.core.Response.noContent().build();
	}
	
	@GET
	@Path("{server}/storageRules")
	@Produces(MediaType.APPLICATION_JSON)
	public javax.ws.rs.core.Response getAllStorageRules(@PathParam("server") String server) throws JsonProcessingException {
		// Rules from every server are fetched, and only those whose server matches, ignoring case,
		// are kept. No match gives 200 with an empty JSON array.
		List<StorageRule> storageRules = SCNatives.tieringNativeGetStorageRules();
		
		storageRules = storageRules.stream()
								   .filter(ResourceHelper.compareThisServer(server))
								   .collect(Collectors.toList());
		
		// The filtered list is serialized with the shared OBJECT_MAPPER and sent as a JSON string
		// entity.
		return javax.ws.rs.core.Response.ok().entity(RESTServicesHandler.OBJECT_MAPPER.writeValueAsString(storageRules)).build();
	}
	
	@GET
	@Path("{server}/storageRules/{storageRule}")
	@Produces(MediaType.APPLICATION_JSON)
	public javax.ws.rs.core.Response getAStorageRule(@PathParam("server") String server,
			                                         @PathParam("storageRule") String storageRule) throws JsonProcessingException {
		List<StorageRule> storageRules = SCNatives.tieringNativeGetStorageRules();
		
		// The first rule whose name and server both match, ignoring case, is returned as JSON, and
		// none gives 404.
		Optional<StorageRule> optional = storageRules.stream()
								   .filter(ResourceHelper.compareThisStorageRuleAndServer(storageRule,
										   												  server))
								   .findFirst();
		if(optional.isPresent()) {
			return javax.ws.rs.core.Response.ok().entity(RESTServicesHandler.OBJECT_MAPPER.writeValueAsString(optional.get())).build();
		}
		return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).build();
	}
	
	@GET
	@Path("{server}/storageRules/{storageRule}/sourceStoragePools")
	@Produces(MediaType.APPLICATION_JSON)
	public javax.ws.rs.core.Response getSourceStoragePoolsForAStorageRule(@PathParam("server") String server,
			                                                              @PathParam("storageRule") String storageRule) throws JsonProcessingException {
		List<StorageRule> storageRules = SCNatives.tieringNativeGetStorageRules();
		
		// This is the same lookup as getAStorageRule, but only the matching rule's source pool
		// list is serialized.
		Optional<StorageRule> optional = storageRules.stream()
								   .filter(ResourceHelper.compareThisStorageRuleAndServer(storageRule,
										   												  server))
								   .findFirst();
		if(optional.isPresent()) {
			return javax.ws.rs.core.Response.ok().entity(RESTServicesHandler.OBJECT_MAPPER.writeValueAsString(optional.get().getSourceStoragePools())).build();
		}
		return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).build();
	}
}
