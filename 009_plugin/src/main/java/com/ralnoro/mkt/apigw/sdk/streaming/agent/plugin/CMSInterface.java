package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin;

/**
 * This interface illustrates how configured third party CMS systems are called:
 * 1.  Configured plugin classes are passed in the CMS request to the json content and asset
 * representations are sent to the SAS 360 system.
 * 2.  Configured plugin classes are also passed in the CMS response to the json content and asset
 * representations from the SAS 360 system.
 *
 */
public interface CMSInterface {
  /**
   * This method abstracts the logic of calling some third party integrated CMS system to get the required json content.
   * It should be implemented by the client application to make the CMS call and get the json to send to the CI 360 system.
   *
   * @param location
   *        a string containing the location of the content or asset to be called in the third party CMS system.
   * @param method
   *        a string containing the method used to call the CMS endpoint system.
   * @return the json content of the returned response from the third party CMS system.
   *         NOTE:  This is the json content for the asset(s) and not the json response representation from this method.
   *
   */
  String getDataFromCMS(String location, String method);

  /**
   * This method abstracts the logic to convert the json content data from the third party CMS system to the SAS 360 representation.
   * It should be implemented by the client application to convert the json response CMS system data to the SAS 360 json content
   * representation to be sent to the CI 360 system.
   *
   * @param contentFromCMS
   *        an string containing the json response from the CMS endpoint.
   * @return a json string containing the SAS 360 representation of the CMS json data.
   */
  String convertDataToSAS360(String contentFromCMS);
}
