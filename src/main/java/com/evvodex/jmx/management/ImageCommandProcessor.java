/*
 * Answers every request with a DOM document whose only node is an element named "empty", built
 * with the document builder inherited from HttpCommandProcessorAdaptor; the request stream is not
 * read.
 */
package com.evvodex.jmx.management;

import mx4j.tools.adaptor.http.HttpCommandProcessorAdaptor;
import mx4j.tools.adaptor.http.HttpInputStream;

import java.io.IOException;

import javax.management.JMException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Http图象请求处理器
 */
public class ImageCommandProcessor extends HttpCommandProcessorAdaptor {

    public Document executeRequest(HttpInputStream iStream) throws IOException, JMException{
 
        Document doc = null;
        doc = builder.newDocument();
        Element dummy = doc.createElement("empty");     
        doc.appendChild(dummy);
        return(doc);
    }   
}
