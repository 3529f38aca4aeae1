/*
 * Stands in for the product's sync server, which can't be had here: the RequestFactory locator that
 * DataProxy names, creating Data records and finding stored ones by their server id.
 */
package com.belvemex.onthejob.sync.server;

import com.google.web.bindery.requestfactory.shared.Locator;

/**
 * Creates and finds Data for RequestFactory.
 */
public class DataLocator extends Locator<Data, Long> {

    @Override
    public Data create(Class<? extends Data> clazz) {
        return new Data();
    }

    @Override
    public Data find(Class<? extends Data> clazz, Long id) {
        for (Data data : SyncServer.current().records.values()) {
            if (id.equals(data.getId())) return data;
        }
        return null;
    }

    @Override
    public Class<Data> getDomainType() {
        return Data.class;
    }

    @Override
    public Long getId(Data domainObject) {
        return domainObject.getId();
    }

    @Override
    public Class<Long> getIdType() {
        return Long.class;
    }

    @Override
    public Object getVersion(Data domainObject) {
        return domainObject.getReadTransId();
    }
}
