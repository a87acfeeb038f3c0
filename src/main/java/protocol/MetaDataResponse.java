/*
 * Response to MetaDataRequest that carries one MetaData object, which stays null until setMetaData
 * is called.
 */
package protocol;

import dispatch.AckMessage;

import com.evvodex.jms.MetaData;

public class MetaDataResponse extends AckMessage {
    MetaData metaData;

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
}
