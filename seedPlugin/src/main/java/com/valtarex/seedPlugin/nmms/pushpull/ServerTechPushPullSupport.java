/*
 * Builds the push object for a push request by splitting the entity string into tokens and
 * choosing an outlet or PDU object from the token count and the entity text, with the chosen token
 * as its index. Pull requests always return null.
 */
package com.valtarex.seedPlugin.nmms.pushpull;

import com.valtarex.genericPduPlugin.helpers.PushPullHelper;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.pushpull.AbsPushPullFeature;
import com.valtarex.genericPduPlugin.pushpull.PushPullObject;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

import java.util.ArrayList;

public class ServerTechPushPullSupport extends AbsPushPullFeature {

    /**
     * @see com.valtarex.genericPduPlugin.nmms.pushpull.AbsPushPullFeature#getPushObject(com.valtarex.genericPduPlugin.nmms.model.Unit,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public PushPullObject getPushObject(Unit controller, String entity, String name) throws NmmOperationException {
        // Stays null for any token count other than one, two or three, and also for one token, so
        // callers must handle a null result.
        PushPullObject po = null;
        ArrayList<String> tokens = PushPullHelper.parseEntityString(entity);
        // With two tokens the second becomes the index, and the entity text decides outlet versus
        // PDU.
        if (tokens.size() == 2) // unitIdx[outletID]
        {
            if (entity.contains("avctPower")) // Server Technology Outlet
            {
                po = new PushPullOutletObject(controller, name, tokens.get(1));
            } else {
                po = new PushPullPduObject(controller, name, tokens.get(1));
            }
        }
        else if (tokens.size() == 3) // originID[unitIdx[outletID]]
        {
            // Three tokens always give an outlet object, indexed by the third token, whatever the
            // entity text contains.
            po = new PushPullOutletObject(controller, name, tokens.get(2));
        }
        else if (tokens.size() == 1) // [ZeroToN]
        {
            int info = 1;
        }
        return po;
    }

    /**
     * @see com.valtarex.genericPduPlugin.nmms.pushpull.AbsPushPullFeature#getPullObject(com.valtarex.genericPduPlugin.nmms.model.Unit,
     *      java.lang.String)
     */
    @Override
    public PushPullObject getPullObject(Unit controller, String entity) throws NmmOperationException {
        // no pull support for this seed
        return null;
    }

}
