/*
 * Connector contract: fetch raw CMS data, then convert it to asset JSON.
 */
package com.ralnoro.mkt.agent.sdk;

public interface CMSInterface {

    public String getDataFromCMS(String resourcePath, String queryParam);

    public String convertDataToSAS360(String cmsData);
}
