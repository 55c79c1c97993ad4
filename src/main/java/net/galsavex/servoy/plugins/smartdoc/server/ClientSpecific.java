/*
 * Holds one client's settings as plain properties with no checks. These are the folder for files,
 * whether documents are kept on the server, whether they are indexed in Solr, and the Solr client
 * with its URL.
 */
package net.galsavex.servoy.plugins.smartdoc.server;

import java.io.File;

import org.apache.solr.client.solrj.SolrClient;

/**
 * The settings of one client, which start as the plugin's settings.
 */
public class ClientSpecific
{
    private File folder;
    /**
     * The Solr client and its URL are separate fields, and neither setter changes the other. A
     * caller changing the URL must set a matching client too.
     */
    private SolrClient solrServer;
    private String solrServerURL;
    private boolean storeOnServer;
    private boolean useSolr;

    public File getFolder()
    {
        return folder;
    }

    public void setFolder(File folder)
    {
        this.folder = folder;
    }

    public SolrClient getSolrServer()
    {
        return solrServer;
    }

    public void setSolrServer(SolrClient solrServer)
    {
        this.solrServer = solrServer;
    }

    public String getSolrServerURL()
    {
        return solrServerURL;
    }

    public void setSolrServerURL(String solrServerURL)
    {
        this.solrServerURL = solrServerURL;
    }

    public boolean isStoreOnServer()
    {
        return storeOnServer;
    }

    public void setStoreOnServer(boolean storeOnServer)
    {
        this.storeOnServer = storeOnServer;
    }

    public boolean isUseSolr()
    {
        return useSolr;
    }

    public void setUseSolr(boolean useSolr)
    {
        this.useSolr = useSolr;
    }
}
