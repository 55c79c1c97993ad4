package net.galsavex.servoy.plugins.smartdoc.server;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

import net.galsavex.servoy.plugins.smartdoc.client.SubmitResult;
import net.galsavex.servoy.plugins.smartdoc.utils.DocumentObject;
import net.galsavex.servoy.plugins.smartdoc.utils.QueryObject;

public interface ISmartDocServerService extends Remote
{

    /** Submit a document to be processed to text and indexed in a Solr instance.
     * The original document can be stored on the Servoy Server if configured so
     *
     * @param clientID                  the id of this client (can be null, will be generated server-side)
     * @param document                  the document to submit
     * @param core                      the name of the core to be used on the Solr server (if any)
     * @return a SubmitResult object with details on the submission
     * @throws java.rmi.RemoteException if any exception occurs on server
     * @throws java.io.IOException if any exception occurs client-side on server
     */
    SubmitResult submit(String clientID, DocumentObject document, String core) throws RemoteException, IOException;

    /** This method must be called from time to time to optimize the Solr representation on a core.
     * Solr takes care of this automatically but it can be beneficial to call this from time to time to
     * have faster indexing.
     *
     * @param clientID                  the id of this client
     * @param core                      the name of the core to optimize on the Solr server (if any)
     * @throws RemoteException          if any exception occurs on server
     */
    void optimize(String clientID, String core) throws RemoteException;

    /** Remove a given document from the index (and delete the original document on the filesystem if exists).
     *
     * @param clientID                  the id of this client
     * @param id                        the id of the document to remove (if null = remove all)
     * @param fileName                  the name of the stored original document to delete (if any)
     * @return true if success
     * @throws RemoteException          if any exception occurs on server
     */
    boolean remove(String clientID, Object id, String fileName) throws RemoteException;

    /** Remove all the documents and delete the original documents on the filesystem (if any).
     *
     * @param clientID                  the id of this client
     * @return true if success
     * @throws RemoteException          if any exception occurs on server
     */
    boolean removeAll(String clientID) throws RemoteException;

    /** Send a query to the Lucene engine and parse the result; send back the QueryResult object as JSON.
     * See QueryObject for the possible options.
     *
     * @param clientID the id of this client
     * @param query the QueryObject
     * @return the QueryResult as JSON to send back to the caller
     * @throws RemoteException if any exception occurs on server
     */
    String query(String clientID, QueryObject query) throws RemoteException;

    /** Start a transfer to submit a large document to Solr.
     *
     * @param clientID the id of this client
     * @param document the DocumentObject
     * @return a UUID used to identify the temporary file storage on the server
     * @throws RemoteException if any exception occurs on server
     * @throws IOException if any exception occurs client-side on server
     */
    UUID openTransfer(String clientID, DocumentObject document) throws RemoteException, IOException;

    /** Send byte array to a transfer file.
     *
     * @param transferID the transferID of the transfer file
     * @param bytes the array of bytes to be sent
     * @param offset the position in the array where to read bytes
     * @param length the number of bytes to be sent
     * @throws RemoteException if any exception occurs on server
     * @throws IOException if any exception occurs client-side on server
     */
    void writeBytes(UUID transferID, byte[] bytes, int offset, int length) throws RemoteException, IOException;

    /** Close a transfer file and submit it to Solr.
     * This method return the JSON string (in case of success) or an exception stack trace (in case of failure).
     * The JSON is a SubmitResult object.
     *
     * @param transferID the transferID of the transfer file
     * @return a JSON submit result or an exception stack trace
     * @throws RemoteException if any exception occurs on server
     */
    String closeTransfer(UUID transferID) throws RemoteException;


    /** Return the default URL from which original documents submitted are served as configured in the plugin
     *  parameters.
     * @return the default URL for serving original document submitted from the Servoy Server
     * @throws RemoteException if any exception occurs on server
     */
    String getServerURL() throws RemoteException;

    //////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////
    ///////////////// CLIENT-SPECIFIC METHODS ///////////////
    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////

    /** Specific method to get the store on server behaviour.
     * This method allows overriding the default plugin behaviour by client-specific instructions.
     * @param clientID the id of this client
     * @return true if document are stored on the Servoy Server
     * @throws RemoteException if any exception occurs on server
     */
    boolean isStoreOnServer(String clientID) throws RemoteException;

    /** Specific method to set the store on server behaviour.
     * This method allows overriding the default plugin behaviour by client-specific instructions.
     * @param clientID the id of this client
     * @param store true to store on the Servoy Server
     * @throws RemoteException if any exception occurs on server or cannot change the default behaviour (sent back as RemoteException with the cause)
     */
    void setStoreOnServer(String clientID, boolean store) throws RemoteException;

    /** Specific method to get the use Solr behaviour.
     * This method allows overriding the default plugin behaviour by client-specific instructions.
     *
     * @param clientID the id of this client
     * @return true to submit documents from this client to Solr
     * @throws RemoteException        if any exception occurs on server
     */
    boolean isUseSolrServer(String clientID) throws RemoteException;

    /** Specific method to set the use Solr behaviour.
     * This method allow overriding the default plugin behaviour by client-specific instructions.
     * This method can be called only if there is a Solr URL set in the parameters of the plugin.
     *
     * @param clientID the id of this client
     * @param useSolr true to use the configured Solr URL.
     * @throws RemoteException        if any exception occurs on server or cannot change the default behaviour (sent back as RemoteException with the cause)
     */
    void setUseSolrServer(String clientID, boolean useSolr) throws RemoteException;

    /** Specific method to set the Solr server specific to this client.
     *  This setting is then used any time a document is submitted to the server.
     *  Calling this method when the plugin property is specifying a Solr URL will override this parameter.
     *  If you call this method with a null solrURL value, it will revert to the plugin setting on Solr URL.
     *  The url should be something like (e.g.) http://localhost:8983/solr/mycore/, pointing to a specific core of a
     *  correctly configured Solr instance.<br>
     *  If you use the same client server to connect to multiple cores (e.g. to shard information) you can omit the core
     *  in the URL and supply it as an argument to the submit, get, and query objects.
     *  Only the last optional argument corresponding to the core will override the baseURL set with this call.
     * @param clientID the id of this client
     * @param solrURL the URL of the Solr server - resolved server-side
     * @throws RemoteException        if any exception occurs on server or cannot change the default behaviour (sent back as RemoteException with the cause)
     */
    void setSolrServer(String clientID, String solrURL) throws RemoteException;

    /** Specific method to return the URL of the Solr server specific to this client.
     *
     * @param clientID the id of this client
     * @return the URL of the Solr server - resolved server-side
     * @throws RemoteException        if any exception occurs on server
     */
    String getSolrServer(String clientID) throws RemoteException;

    /** Specific method to return the external URL of the Servoy server specific to this server.
     * This URL is used by the server to send back the original file links.
     *
     * @throws RemoteException        if any exception occurs on server
     */
    String getServerURL(String clientID) throws RemoteException;

    /** Specific method to set the default folder.
     *  If the save folder property is empty in the plugin settings,
     *  this method set the default directory where to save the original document files on the server.
     *
     *  Calling this method when the plugin properties has a default save folder will override this parameter.
     *
     *  If you call this method with a null saveFolder value, will revert to the plugin default save folder.
     * @param clientID the id of this client
     * @param saveFolder the full path URL of the save folder - resolved server-side
     * @throws RemoteException        if any exception occurs on server
     */
    void setSaveFolder(String clientID, String saveFolder) throws RemoteException;

    /** Specific method to set the default folder.
     *  If the save folder property is empty in the plugin settings,
     *  return the default directory where to save the original document files on the server.
     *
     * @param clientID the id of this client
     * @return the full path URL of the save folder - resolved server-side
     * @throws RemoteException        if any exception occurs on server
     */
    String getSaveFolder(String clientID) throws RemoteException;

    /** Ping the default Solr instance - no-op if Solr is not configured in the plugin settings.
     *  Response will be null with no error if Solr configured but will produce something like
     *  com.servoy.j2db.server.plugins.PluginException: org.apache.solr.client.solrj.impl.HttpSolrClient$RemoteSolrException: no servers hosting shard: null
     *  if the Solr instance is not reachable.
     * @param clientID the id of this client
     * @return true if ping was successfull
     * @throws RemoteException        if any exception occurs on server
     */
    boolean pingSolrServer(String clientID) throws RemoteException;

    /** Ping the declared Solr instance located at the specified URL - sent back as a String
     * Response will be null with no error (exception) if Solr is reachable but will produce something like
     * com.servoy.j2db.server.plugins.PluginException: org.apache.solr.client.solrj.impl.HttpSolrClient$RemoteSolrException: no servers hosting shard: null
     * if the Solr instance is not reachable.
     * The url should be something like (e.g.) http://localhost:8983/solr/mycore/ (and can be null or empty),
     * pointing to a specific core of a correctly configured Solr instance
     * @param clientID the id of this client
     * @param solrURL the URL of the Solr server - resolved server-side
     * @throws RemoteException        if any exception occurs on server
     * @return true if ping was successfull
     */
    boolean pingSolrServer(String clientID, String solrURL) throws RemoteException;
}
