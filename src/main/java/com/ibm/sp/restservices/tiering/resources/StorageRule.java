/*
 * Mutable bean for one storage rule, filled from request JSON by Jackson. To build a rule from a
 * request, call getStorageRule to deserialize the JSON and getFields on the same JSON to learn
 * which keys it had. Then fill sets defaults for the parameters that were left out. The
 * string-based setters parse raw values into the typed fields.
 */
package com.ibm.sp.restservices.tiering.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.sp.restservices.commands.StorageRuleCommandParameter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StorageRule {

    /**
     * These defaults are used only by fill, for parameters that the request JSON did not supply.
     */
    private static final int DEFAULT_TIER_DELAY = 30;
    private static final int DEFAULT_MAX_PROCESS = 8;
    private static final boolean DEFAULT_ACTIVE = true;
    private static final String DEFAULT_DESCRIPTION = "";

    private String name;
    private StorageRuleActionType ruleActionType;
    private List<StoragePool> sourceStoragePools;
    private StoragePool targetStoragePool;
    private String server;
    private int tierDelay;
    private Date startTime;
    private int duration;
    private boolean running;
    private boolean active;
    private String description;
    private int maxProcess;

    public StorageRule(String name, StorageRuleActionType ruleActionType, List<StoragePool> sourceStoragePools, StoragePool targetStoragePool, String server, int tierDelay, Date startTime, int duration, boolean running, boolean active, String description, int maxProcess) {
        this.name = name;
        this.ruleActionType = ruleActionType;
        this.sourceStoragePools = sourceStoragePools;
        this.targetStoragePool = targetStoragePool;
        this.server = server;
        this.tierDelay = tierDelay;
        this.startTime = startTime;
        this.duration = duration;
        this.running = running;
        this.active = active;
        this.description = description;
        this.maxProcess = maxProcess;
    }

    /**
     * Starts the source pool list empty, so a rule that never had its pools set still returns a
     * list from the getter rather than null.
     */
    public StorageRule() {
        sourceStoragePools = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Stores the name upper-cased, so later comparisons see one casing; a null argument throws
        // NullPointerException.
        this.name = name.toUpperCase();
    }

    public StorageRuleActionType getRuleActionType() {
        return ruleActionType;
    }

    public void setRuleActionType(StorageRuleActionType ruleActionType) {
        this.ruleActionType = ruleActionType;
    }

    public void setRuleActionTypeFromInteger(int ruleActionType) {
        // Treats the integer as an index into the declaration order, so 0 gives ANY and 1 gives
        // TIER. Any other value throws ArrayIndexOutOfBoundsException.
        this.ruleActionType = StorageRuleActionType.values()[ruleActionType];
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        // Upper-cases the server the same way as the name; null throws NullPointerException.
        this.server = server.toUpperCase();
    }

    public int getTierDelay() {
        return tierDelay;
    }

    public void setTierDelay(int tierDelay) {
        this.tierDelay = tierDelay;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setStartTimeFromString(String startTime) {
        try {
            // The pattern has only time fields, so the parsed Date falls on the epoch day in the
            // default time zone. For example, "15:30:00" keeps only that time of day.
            this.startTime = new SimpleDateFormat("HH:mm:ss").parse(startTime);
        } catch (ParseException e) {
            // Bad input clears the start time rather than throwing. fill only defaults START_TIME
            // when the key was absent, so a malformed value stays null.
            this.startTime = null;
        }
    }

    public List<StoragePool> getSourceStoragePools() {
        return sourceStoragePools;
    }

    public void setSourceStoragePools(List<StoragePool> sourceStoragePools) {
        this.sourceStoragePools = sourceStoragePools;
    }

    public void setSourceStoragePoolsFromString(String sourceStoragePools) {
        List<StoragePool> out = new ArrayList<>();
        // Splits on bare commas with no trimming. "A, B" yields pools "A" and " B", and trailing
        // empty pieces are dropped by split.
        String[] pools = sourceStoragePools.split(",");
        for (String pool : pools) {
            out.add(new StoragePool(pool));
        }
        this.sourceStoragePools = out;
    }

    public StoragePool getTargetStoragePool() {
        return targetStoragePool;
    }

    public void setTargetStoragePool(StoragePool targetStoragePool) {
        this.targetStoragePool = targetStoragePool;
    }

    public void setTargetStoragePoolFromString(String targetStoragePool) {
        this.targetStoragePool = new StoragePool(targetStoragePool);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMaxProcess() {
        return maxProcess;
    }

    public void setMaxProcess(int maxProcess) {
        this.maxProcess = maxProcess;
    }

    /**
     * Jackson builds the rule through the no-argument constructor and the matching setters. Name
     * and server therefore arrive upper-cased.
     */
    public static StorageRule getStorageRule(String fromJson, ObjectMapper mapper) throws IOException {
        return mapper.readValue(fromJson, StorageRule.class);
    }

    /**
     * Collects which parameters the request named, so fill can tell a supplied value from an
     * absent one.
     */
    public static Set<StorageRuleCommandParameter> getFields(String fromJson, ObjectMapper mapper) throws IOException {
        Set<StorageRuleCommandParameter> out = EnumSet.noneOf(StorageRuleCommandParameter.class);
        // Only top-level keys are read; nested objects are not inspected.
        Iterator<String> fieldNameIterator = mapper.readTree(fromJson).fieldNames();
        while (fieldNameIterator.hasNext()) {
            String fieldName = fieldNameIterator.next();
            StorageRuleCommandParameter parameter = StorageRuleCommandParameter.getParameter(fieldName);
            // Any key that maps to no parameter fails the whole request with a message-less
            // IOException. A misspelled key is rejected, not ignored.
            if (parameter == null)
                throw new IOException();
            out.add(parameter);
        }
        return out;
    }

    /**
     * Mutates and returns the same instance. Parameters outside the five handled below are left as
     * deserialized, even when absent.
     */
    public static StorageRule fill(StorageRule storageRule, Set<StorageRuleCommandParameter> parameters) {
        // Apply defaults to every parameter that was not supplied
        Set<StorageRuleCommandParameter> all = EnumSet.allOf(StorageRuleCommandParameter.class);
        // What remains after removal is the set of parameters the request omitted. For example, if
        // only TIER_DELAY was supplied, maxProcess becomes 8, active becomes true, startTime
        // becomes now and description becomes empty, while tierDelay keeps the request's value.
        all.removeAll(parameters);
        for (StorageRuleCommandParameter parameter : all) {
            if (parameter == StorageRuleCommandParameter.TIER_DELAY)
                storageRule.setTierDelay(DEFAULT_TIER_DELAY);
            else if (parameter == StorageRuleCommandParameter.MAX_PROCESS)
                storageRule.setMaxProcess(DEFAULT_MAX_PROCESS);
            else if (parameter == StorageRuleCommandParameter.ACTIVE)
                storageRule.setActive(DEFAULT_ACTIVE);
            else if (parameter == StorageRuleCommandParameter.START_TIME)
                storageRule.setStartTime(new Date());
            else if (parameter == StorageRuleCommandParameter.DESCRIPTION)
                storageRule.setDescription(DEFAULT_DESCRIPTION);
        }
        return storageRule;
    }

}
