/*
 * Runs storage-rule commands against one shared in-memory rule list, and both entry points that
 * touch that list are synchronized on the class. A command may start with "SERVER: " to address
 * another server. The rest is split into positional words and KEY=value pairs, and the third
 * positional word names the rule. DEFINE adds a rule, DELETE removes the rule matched by name and
 * server, and other types update that rule. An IllegalArgumentException from parsing comes back as
 * result code 1 with an HST0002E message. Admin checks reread the admins file on every call.
 */
package host;

import com.ibm.sp.restservices.RestConstants;
import com.ibm.sp.restservices.commands.StorageRuleCommandParameter;
import com.ibm.sp.restservices.commands.StorageRuleCommandType;
import com.ibm.sp.restservices.tiering.APIResult;
import com.ibm.sp.restservices.tiering.endpoints.ResourceHelper;
import com.ibm.sp.restservices.tiering.resources.StorageRule;
import com.ibm.sp.restservices.tiering.resources.StorageRuleActionType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the storage server that embeds the REST service: the Java side of the natives
 * that stubs/native/hoststandin.c hands on. It keeps storage rules in memory per server and runs
 * the storage-rule commands that StorageRuleCommandBuilder builds; its server name (setting
 * host.server) and its administrators (setting host.admins, a file of lines
 * "name password [authority ...]") come from settings.
 */
public final class StorageServer {

	private static final Pattern ROUTED = Pattern.compile("(\\S+): (.*)");

	// KEY="quoted value", KEY=value, or a positional word.
	private static final Pattern TOKEN = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))|(\\S+)");

	private static final List<StorageRule> rules = new ArrayList<>();

	private StorageServer() {
	}

	public static String tieringNativeGetServerName() {
		return setting("host.server").toUpperCase();
	}

	public static synchronized List<StorageRule> tieringNativeGetStorageRules() {
		return new ArrayList<>(rules);
	}

	public static synchronized APIResult tieringNativeRouteCommand(String user, int type, String command) {
		String server = tieringNativeGetServerName();
		Matcher routed = ROUTED.matcher(command);
		if (routed.matches()) {
			server = routed.group(1).toUpperCase();
			command = routed.group(2);
		}
		APIResult result = new APIResult();
		result.setOriginator(server);
		result.addResultMessage("HST0001I " + user + " issued command: " + command);
		try {
			run(server, StorageRuleCommandType.values()[type], command);
		} catch (IllegalArgumentException e) {
			result.setResultCode(1);
			result.addResultMessage("HST0002E " + e.getMessage());
		}
		return result;
	}

	private static void run(String server, StorageRuleCommandType type, String command) {
		List<String> positional = new ArrayList<>();
		List<String[]> keywords = new ArrayList<>();
		Matcher token = TOKEN.matcher(command);
		while (token.find()) {
			if (token.group(4) != null) {
				positional.add(token.group(4));
			} else {
				keywords.add(new String[] { token.group(1), token.group(2) != null ? token.group(2) : token.group(3) });
			}
		}
		// positional: verb, STGRULE, name, target pool
		if (positional.size() < 3) {
			throw new IllegalArgumentException("No storage rule name given.");
		}
		String name = positional.get(2);
		Optional<StorageRule> existing = rules.stream()
				.filter(ResourceHelper.compareThisStorageRuleAndServer(name, server)).findFirst();
		if (type == StorageRuleCommandType.DEFINE) {
			if (existing.isPresent()) {
				throw new IllegalArgumentException("Storage rule " + name + " is already defined on " + server + ".");
			}
			if (positional.size() < 4) {
				throw new IllegalArgumentException("No target storage pool given for " + name + ".");
			}
		} else if (!existing.isPresent()) {
			throw new IllegalArgumentException("Storage rule " + name + " is not defined on " + server + ".");
		}
		if (type == StorageRuleCommandType.DELETE) {
			rules.remove(existing.get());
			return;
		}
		StorageRule rule = existing.orElseGet(StorageRule::new);
		Set<StorageRuleCommandParameter> given = EnumSet.noneOf(StorageRuleCommandParameter.class);
		if (positional.size() > 3) {
			rule.setTargetStoragePoolFromString(positional.get(3));
		}
		for (String[] keyword : keywords) {
			given.add(set(rule, keyword[0], keyword[1]));
		}
		if (type == StorageRuleCommandType.DEFINE) {
			// Values not given get the server's defaults.
			rule.setName(name);
			rule.setServer(server);
			if (!given.contains(StorageRuleCommandParameter.RULE_ACTION_TYPE)) {
				rule.setRuleActionType(StorageRuleActionType.TIER);
			}
			StorageRule.fill(rule, given);
			rules.add(rule);
		}
	}

	// Sets the field that the parameter with the format " KEY=..." stands for.
	private static StorageRuleCommandParameter set(StorageRule rule, String key, String value) {
		StorageRuleCommandParameter parameter = Arrays.stream(StorageRuleCommandParameter.values())
				.filter(p -> p.getFormat().startsWith(" " + key.toUpperCase() + "="))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown parameter " + key + "."));
		switch (parameter) {
			case SOURCE_STORAGE_POOLS:
				rule.setSourceStoragePoolsFromString(value);
				break;
			case RULE_ACTION_TYPE:
				rule.setRuleActionType(StorageRuleActionType.valueOf(value.toUpperCase()));
				break;
			case MAX_PROCESS:
				rule.setMaxProcess(Integer.parseInt(value));
				break;
			case TIER_DELAY:
				rule.setTierDelay(Integer.parseInt(value));
				break;
			case DURATION:
				rule.setDuration("NOLIMIT".equalsIgnoreCase(value) ? 0 : Integer.parseInt(value));
				break;
			case START_TIME:
				rule.setStartTimeFromString(value);
				break;
			case ACTIVE:
				rule.setActive("YES".equalsIgnoreCase(value));
				break;
			default:
				rule.setDescription(value);
		}
		return parameter;
	}

	public static boolean cdNativeAuthenticateAdmin(String admin, String password) {
		return admin(admin).map(fields -> fields.length > 1 && fields[1].equals(password)).orElse(false);
	}

	public static boolean cdNativeAuthorizeAdmin(String admin, String authority) {
		return admin(admin).map(fields -> {
			List<String> held = Arrays.asList(fields).subList(Math.min(2, fields.length), fields.length);
			return held.contains(RestConstants.SYSTEM_ADMIN) || held.contains(authority);
		}).orElse(false);
	}

	// The admin's line of the admins file, split into name, password and authorities.
	private static Optional<String[]> admin(String name) {
		try {
			return Files.readAllLines(Paths.get(setting("host.admins"))).stream()
					.map(line -> line.trim().split("\\s+"))
					.filter(fields -> fields[0].equalsIgnoreCase(name))
					.findFirst();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String setting(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			throw new IllegalStateException("Setting " + name + " is not set");
		}
		return value;
	}
}
