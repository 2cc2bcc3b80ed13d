/*
 * Keeps three per-tenant caches, one of user attribute maps keyed by an external id and two id
 * lookups, and persists the attribute cache as zipped JSON. put and removeById set a dirty flag
 * that considerCacheFileWrite checks before calling writeCacheFile, which skips the write if its
 * lock file cannot be created and clears the flag before copying entries. readCacheFile reloads
 * the file only when the attribute cache is empty. Lookups of Atlassian ids by IdP external id
 * fall back to scanning the attribute cache and refill the lookup cache as they go, and
 * findOnePercentOldestInCacheOlderThan24Hours picks stale entries for refresh.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.control.Option;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAttributesCache {
    private static final Logger log = LoggerFactory.getLogger(UserAttributesCache.class);

    private static final String CACHE_KEY_ID = "userAttributesCache";
    private static final String USERNAME_CACHE_KEY_ID = "kssoScimIdToUsernameCache";
    private static final String SCIM_ID_TO_EXTERNAL_ID_CACHE_KEY_ID = "kssoUserExtIdToScimExternalIdCache";

    private final Cache<String, Map<String, Object>> userAttributesCache;
    private final Cache<String, String> userScimIdToUsernameCache;
    private final Cache<String, String> userExtIdToScimExternalIdCache;

    /**
     * Base path for persistence: the data goes to <cacheFile>.zip and the lock to
     * <cacheFile>.lock.
     */
    private final File cacheFile;
    /**
     * Set by put and removeById and cleared by writeCacheFile; volatile so a flag set on another
     * thread is seen by considerCacheFileWrite.
     */
    private volatile boolean cacheDirty;

    public UserAttributesCache(String tenantId, CacheManager cacheManager, File cacheFile) {
        this.cacheFile = cacheFile;
        // Expires entries 48 hours after access or write. All three size limits read the same
        // system property, userAttributesCache-<tenantId>, defaulting to 1,000,000; a non-numeric
        // value makes the constructor throw NumberFormatException.
        userAttributesCache = cacheManager.getCache(CACHE_KEY_ID + "-" + tenantId, null,
                new CacheSettingsBuilder().remote().replicateViaCopy().replicateAsynchronously().expireAfterAccess(48L, TimeUnit.HOURS).expireAfterWrite(48L, TimeUnit.HOURS).maxEntries(Integer.parseInt(System.getProperty(CACHE_KEY_ID + "-" + tenantId, "1000000"))).build());
        userScimIdToUsernameCache = cacheManager.getCache(USERNAME_CACHE_KEY_ID + "-" + tenantId, null,
                new CacheSettingsBuilder().remote().replicateViaCopy().replicateAsynchronously().expireAfterAccess(48L, TimeUnit.HOURS).expireAfterWrite(48L, TimeUnit.HOURS).maxEntries(Integer.parseInt(System.getProperty(CACHE_KEY_ID + "-" + tenantId, "1000000"))).build());
        // Unlike the other two, this cache sets no expiry.
        userExtIdToScimExternalIdCache = cacheManager.getCache(SCIM_ID_TO_EXTERNAL_ID_CACHE_KEY_ID + "-" + tenantId, null,
                new CacheSettingsBuilder().remote().replicateViaCopy().replicateAsynchronously().maxEntries(Integer.parseInt(System.getProperty(CACHE_KEY_ID + "-" + tenantId, "1000000"))).build());
    }

    /**
     * Null on a miss.
     */
    public CachedUserAttributes getByAtlassianUserExternalId(String id) {
        // Wraps the stored attribute map in a new CachedUserAttributes each call.
        return Option.of(userAttributesCache.get(id)).map(CachedUserAttributes::new).getOrNull();
    }

    /**
     * Returns a one-element list on a direct hit. On a miss it scans every attribute entry,
     * putting each entry's SCIM external id into the lookup cache as it goes, so later lookups for
     * any scanned id hit directly; the returned list holds every matching Atlassian id and is
     * empty if none match.
     */
    public ArrayList<String> getAtlassianExternalIdByIdpExternalId(String id) {
        ArrayList<String> externalIds = new ArrayList<>();
        String userExtId = userExtIdToScimExternalIdCache.get(id);
        if(userExtId != null) {
            externalIds.add(userExtId);
            return externalIds;
        } else if(log.isDebugEnabled()) {
            log.debug("getAtlassianExternalIdByIdpExternalId, failed to fetch from cache: " + id);
        }
        for (String atlassianUserExternalId : userAttributesCache.getKeys()) {
            // An entry that disappears between getKeys() and get() is skipped.
            CachedUserAttributes cachedUserAttributes = getByAtlassianUserExternalId(atlassianUserExternalId);
            if (cachedUserAttributes == null) {
                continue;
            }
            // Entries without a SCIM external id are logged at debug and are neither cached nor
            // matched.
            cachedUserAttributes.getScimExtId().peek(scimExtId -> {
                userExtIdToScimExternalIdCache.put(scimExtId, atlassianUserExternalId);
                if(id.equals(scimExtId)){
                    externalIds.add(atlassianUserExternalId);
                }
            }).onEmpty(() -> {
                if(log.isDebugEnabled()) {
                    log.debug("getAtlassianExternalIdByIdpExternalId, external id not present, cannot match SCIM id for id to put in cache {} ", id);
                }
            });

        }
        return externalIds;
    }

    public String getUsername(String scimId) {
        return userScimIdToUsernameCache.get(scimId);
    }

    public Option<String> getOptionalUsername(String scimId) {
        return Option.of(userScimIdToUsernameCache.get(scimId));
    }

    public Option<String> getOptionalExternalId(String scimId) {
        // Reads the same map that putExternalId and the scan above fill, keyed by the first
        // argument given to putExternalId.
        return Option.of(userExtIdToScimExternalIdCache.get(scimId));
    }

    public void putUsername(String scimId, String username) {
        userScimIdToUsernameCache.put(scimId, username);
    }

    public void putExternalId(String externalId, String scimId) {
        userExtIdToScimExternalIdCache.put(externalId, scimId);
    }

    public void invalidateUsername(String scimId) {
        userScimIdToUsernameCache.remove(scimId);
    }

    public void invalidateExternalId(String externalId) {
        userExtIdToScimExternalIdCache.remove(externalId);
    }

    /**
     * Marks the cache dirty so the removal reaches the file on the next considerCacheFileWrite.
     */
    public void removeById(String externalId) {
        userAttributesCache.remove(externalId);
        this.cacheDirty = true;
    }

    public boolean containsId(String externalId) {
        return userAttributesCache.containsKey(externalId);
    }

    public void put(String externalId, CachedUserAttributes cachedUserAttributes) {
        // Stores the map form, so every read builds a fresh CachedUserAttributes from it.
        userAttributesCache.put(externalId, cachedUserAttributes.getAsMap());
        this.cacheDirty = true;
    }

    public void considerCacheFileWrite() {
        log.debug("considerCacheFileWrite");
        // Nothing is written while the cache is clean, so repeated calls without changes cost only
        // the flag check.
        if (cacheDirty) {
            writeCacheFile();
        }
    }

    public void clearUserAttributeCache() {
        // Does not set cacheDirty, so clearing alone does not cause the file to be rewritten.
        userAttributesCache.removeAll();
    }

    public void invalidateUserAttributeCache(String id) {
        // Goes through removeById, so unlike the clear methods this marks the cache dirty.
        removeById(id);
    }

    public void clearUserScimIdToUsernameCache() {
        userScimIdToUsernameCache.removeAll();
    }

    public void invalidateUserScimIdToUsernameCache(String scimId) {
        userScimIdToUsernameCache.remove(scimId);
    }

    public synchronized void writeCacheFile() {
        // synchronized only serialises writers within this instance; the lock file from
        // CacheWriteLockFileHandler gates writers sharing this path. The lock is removed after
        // both success and failure, since exceptions are caught inside.
        if (CacheWriteLockFileHandler.createLockFile(cacheFile + ".lock")) {
            File zipfile = new File(cacheFile.getAbsolutePath() + ".zip");
            try (FileOutputStream outputStream = new FileOutputStream(zipfile.getAbsolutePath());
                 ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
                log.debug("Writing cache file: " + zipfile.getAbsolutePath());
                ObjectMapper mapper = new ObjectMapper();
                // The archive holds a single entry named after cacheFile, which readCacheFile
                // looks up by the same name.
                zipOutputStream.putNextEntry(new ZipEntry(cacheFile.getName()));

                // Cleared before the entries are copied, so a put or remove during the write marks
                // the cache dirty again for the next call.
                cacheDirty = false;
                // Entries are copied one at a time, not as an atomic snapshot. An entry that
                // vanishes mid-loop is left out.
                ConcurrentMap<String, Map<String, Object>> mapToFile = new ConcurrentHashMap<>();
                for (String id : userAttributesCache.getKeys()) {
                    Map<String, Object> attributes = userAttributesCache.get(id);
                    if (attributes != null) {
                        mapToFile.put(id, attributes);
                    }
                }

                String json = mapper.writeValueAsString(mapToFile);

                // Encoded with the platform default charset, which the InputStreamReader in
                // readCacheFile also uses to decode.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(json.getBytes());
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, length);
                }
                inputStream.close();
                zipOutputStream.closeEntry();
                zipOutputStream.close();
                log.debug("Writing cache file done.");
            } catch (Exception e) {
                // Marked dirty again, so a failed write is retried on a later call.
                cacheDirty = true;
                log.error("Error writing cache file", e);
            }

            CacheWriteLockFileHandler.removeLockFile(cacheFile + ".lock");

        } else {
            log.debug("Not writing cache file since lock file exists and is less than 4 minutes old.");
        }

    }

    public boolean readCacheFile() {
        // Loads only into an empty attribute cache, so a populated cache is never overwritten by
        // the file.
        if (userAttributesCache.getKeys().size() == 0) {
            try {
                File zipfile = new File(cacheFile.getAbsolutePath() + ".zip");
                StringBuilder json = new StringBuilder();
                if (zipfile.exists()) {
                    log.debug("Reading cache file: " + zipfile.getAbsolutePath());
                    try (FileInputStream fileInputStream = new FileInputStream(zipfile.getAbsolutePath());
                         ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                        ZipEntry entry;
                        BufferedReader br = null;
                        while ((entry = zipInputStream.getNextEntry()) != null) {
                            if (entry.getName().equals(cacheFile.getName())) {
                                br = new BufferedReader(new InputStreamReader(zipInputStream));
                                String line = br.readLine();
                                while (line != null) {
                                    json.append(line);
                                    line = br.readLine();
                                }
                                break;
                            }
                        }

                        // If no entry matched, json is empty and readValue throws, so the method
                        // logs the error and returns false.
                        ConcurrentMap<String, Map<String, Object>> mapFromFile = new ObjectMapper().readValue(json.toString(), ConcurrentHashMap.class);
                        for (String id : mapFromFile.keySet()) {
                            // Each map is passed through CachedUserAttributes and back to its map
                            // form, then put into the cache directly, which leaves cacheDirty
                            // unchanged so loading alone does not trigger a rewrite.
                            CachedUserAttributes cachedUserAttributes = new CachedUserAttributes(mapFromFile.get(id));
                            userAttributesCache.put(id, cachedUserAttributes.getAsMap());
                        }

                        zipInputStream.closeEntry();
                        zipInputStream.close();
                        br.close();
                        log.debug("Reading cache file done.");
                        return true;
                    }
                } else {
                    log.warn("Cache file has not been created yet: " + cacheFile.getAbsolutePath() + ".zip");
                }
            } catch (Exception e) {
                log.error("Error reading cache file", e);
            }
            // A missing or unreadable file counts as not read, so the caller loads the directory.
            return false;
        } else {
            log.debug("Skipping read. userAttributesCache already has size " + userAttributesCache.getKeys().size());
        }
        return false;
    }


    /**
     * Fetches user IDs for the oldest 1% based on cache date that are older than 24 hours to support cache refresh from SCIM calls.
     */
    public Set<String> findOnePercentOldestInCacheOlderThan24Hours() {
        Map<String, Date> idCachedDateMap = new HashMap<>();
        for (String atlassianUserExternalId : userAttributesCache.getKeys()) {
            CachedUserAttributes cachedUserAttributes = getByAtlassianUserExternalId(atlassianUserExternalId);
            if (cachedUserAttributes == null) {
                continue;
            }
            Date cachedDate = cachedUserAttributes.getCachedDate();
            idCachedDateMap.put(atlassianUserExternalId, cachedDate);
        }
        List<Map.Entry<String, Date>> entryList = new ArrayList<>(idCachedDateMap.entrySet());
        // Sorted oldest first, so the loop below takes the oldest entries; once an entry is not
        // older than 24 hours, no later one is.
        entryList.sort(Map.Entry.comparingByValue());
        Set<String> oldestIds = new HashSet<>();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
        Date twentyFourHoursAgo = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        // One percent rounded up: 250 entries give ceil(2.5) = 3, a single entry gives 1, and an
        // empty cache gives 0 and an empty result.
        int numOldestElements = (int) Math.ceil(entryList.size() * 0.01);
        for (Map.Entry<String, Date> entry : entryList) {
            // The loop keeps running after the quota is filled but adds nothing more.
            if(entry.getValue().before(twentyFourHoursAgo) && oldestIds.size() < numOldestElements){
                oldestIds.add(entry.getKey());
                log.debug("Adding id for for SCIM cache refresh: " + entry.getKey());
            }
        }
        return oldestIds;
    }

    public ArrayList<String> getKeys() {
        // Returns a copy, so callers can modify the list without touching the cache.
        return new ArrayList<>(userAttributesCache.getKeys());
    }
}
