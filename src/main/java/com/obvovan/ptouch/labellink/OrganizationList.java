/*
 * Holds organizations as name, user id and token triples in an ItemListSingle, with add building
 * typed Items and get casting back to them.
 */
package com.obvovan.ptouch.labellink;

import java.io.Serializable;

public class OrganizationList extends ItemListSingle implements Serializable {
    private static final long serialVersionUID = 8660937768525016060L;

    @Override
    public void add(String... data) {
        // Short input becomes three nulls, which Item rejects with IllegalArgumentException, so it
        // fails rather than being padded.
        if (data.length < 3) {
            data = new String[]{null, null, null};
        }
        super.add(new Item(data[0], data[1], data[2]));
    }

    @Override
    public OrganizationList.Item get(int idx) {
        return (OrganizationList.Item) super.get(idx);
    }

    public static class Item extends ItemListSingle.Item implements Serializable {
        private static final long serialVersionUID = 2906309904125766736L;

        public Item(String orgName, String userId, String userToken) {
            super();
            if (orgName == null || userId == null || userToken == null) {
                throw new IllegalArgumentException("Arguments must not be null");
            }

            // Stored in the order name, user id, token; getUserId and getUserToken read indexes 1
            // and 2.
            mmData = new String[]{orgName, userId, userToken};
        }

        public String getOrgName() {
            return getName();
        }

        public String getUserId() {
            return mmData[1];
        }

        public String getUserToken() {
            return mmData[2];
        }
    }
}
