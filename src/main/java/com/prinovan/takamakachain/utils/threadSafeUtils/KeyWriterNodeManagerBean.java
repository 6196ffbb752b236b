/*
 * Node records keyed by the hex form of each node address, reached by hex directly or by base64url
 * through the mapper. It adds no way to store a record, so records arrive through the map given to
 * setHexToNodeManagerBeanMap.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.db.embedded.node.NodeManagerBean;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Node registrations keyed by the hex form of the node's address, with the address mappers.
 */
public class KeyWriterNodeManagerBean extends KeyWriterAddressBean<NodeManagerBean> {

    public void setHexToNodeManagerBeanMap(ConcurrentSkipListMap<String, NodeManagerBean> hexToNode) {
        records = hexToNode;
    }

    public ConcurrentSkipListMap<String, NodeManagerBean> getHexToNodeManagerBeanMap() {
        return records;
    }

    public NodeManagerBean getNodeManagerBeanByHex(String hexAddr) {
        return byHex(hexAddr);
    }

    /**
     * Null both for an address never entered in the mapper and for a mapped address with no
     * record.
     */
    public NodeManagerBean getNodeManagerBeanByURL64(String url64Addr) {
        return byUrl64(url64Addr);
    }
}
