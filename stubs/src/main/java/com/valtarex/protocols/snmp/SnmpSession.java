// Stand-in for the host SNMP library's session: SNMPv2c over UDP (SNMP4J) to one agent.
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.valtarex.lib.debug.Trace;

public class SnmpSession {

    static final long TIMEOUT_MS = 1000;
    static final int RETRIES = 1;

    private final String address;
    private final String community;
    private final int port;
    private volatile boolean closed;

    /** The port is the system property snmp.port (default 161), read now. */
    public SnmpSession(String address, String community) {
        this.address = address;
        this.community = community;
        this.port = Integer.getInteger("snmp.port", 161);
    }

    public String getAddress() {
        return address;
    }

    public SnmpResponse get(VarBind varBind) {
        int[] oid = varBind.oid();
        MibNode node = Mib.findNode(oid);
        if (node != null && node.isScalar() && Arrays.equals(oid, node.oidValue())) {
            oid = Arrays.copyOf(oid, oid.length + 1);
        }
        return request(PDU.GET, oid);
    }

    public SnmpResponse getNext(VarBind varBind) {
        return request(PDU.GETNEXT, varBind.oid());
    }

    /** Ends the session; later requests fail. Each request uses its own short-lived socket. */
    public void close() {
        closed = true;
    }

    private SnmpResponse request(int type, int[] oid) {
        PDU pdu = new PDU();
        pdu.setType(type);
        pdu.add(new VariableBinding(new OID(oid)));
        try (Exchange exchange = open()) {
            PDU response = exchange.send(pdu);
            List<VarBind> list = new ArrayList<VarBind>();
            int status = response.getErrorStatus();
            for (VariableBinding vb : response.getVariableBindings()) {
                list.add(new VarBind(vb.getOid().getValue(), vb.getVariable()));
                if (status == 0 && vb.getVariable().isException()) {
                    status = PDU.noSuchName;
                }
            }
            return new SnmpResponse(status, new VarBindList(list));
        } catch (SnmpOperationException e) {
            Trace.logError("SnmpSession:request", e.getMessage());
            return new SnmpResponse(SnmpResponse.NO_RESPONSE, new VarBindList(new ArrayList<VarBind>()));
        }
    }

    /** Opens a UDP exchange with the agent; only loopback agents are contacted. */
    Exchange open() throws SnmpOperationException {
        if (closed) {
            throw new SnmpOperationException("session to " + address + " is closed");
        }
        try {
            InetAddress target = InetAddress.getByName(address);
            if (!target.isLoopbackAddress()) {
                throw new SnmpOperationException("refusing to contact non-loopback address " + address);
            }
            String local = target instanceof Inet6Address ? "::1" : "127.0.0.1";
            DefaultUdpTransportMapping transport =
                    new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(local), 0));
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv2c());
            Snmp snmp = new Snmp(dispatcher, transport);
            snmp.listen();
            CommunityTarget<UdpAddress> t =
                    new CommunityTarget<UdpAddress>(new UdpAddress(target, port), new OctetString(community));
            t.setVersion(SnmpConstants.version2c);
            t.setTimeout(TIMEOUT_MS);
            t.setRetries(RETRIES);
            return new Exchange(snmp, t);
        } catch (IOException e) {
            throw new SnmpOperationException("cannot open SNMP to " + address + ":" + port, e);
        }
    }

    /** One socket and target for a series of requests. */
    final class Exchange implements AutoCloseable {
        private final Snmp snmp;
        private final CommunityTarget<UdpAddress> target;

        Exchange(Snmp snmp, CommunityTarget<UdpAddress> target) {
            this.snmp = snmp;
            this.target = target;
        }

        /** Sends pdu and answers the response PDU; no response -> SnmpOperationException. */
        PDU send(PDU pdu) throws SnmpOperationException {
            try {
                ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
                if (event == null || event.getResponse() == null) {
                    String message = "no response from " + address + ":" + port;
                    throw new SnmpOperationException(message, new SocketTimeoutException(message));
                }
                return event.getResponse();
            } catch (IOException e) {
                throw new SnmpOperationException("SNMP request to " + address + ":" + port + " failed", e);
            }
        }

        @Override
        public void close() {
            try {
                snmp.close();
            } catch (IOException e) {
                Trace.logError("SnmpSession:close", "closing SNMP socket failed", e);
            }
        }
    }
}
