/*
 * Sends the message as one SNMP trap over UDP to the manager host and port of the profile, in the
 * SNMP version chosen by the channel set on the instance. send validates the profile, builds the
 * text binding, then picks a message processing model, a target and a PDU for that version. For
 * version 3 it also builds a USM holding one user from the profile, with protocols looked up by
 * name in the two static tables. Each call creates its own dispatcher, transport and Snmp session
 * and closes the session after its one send, so no SNMP session outlives a call.
 */
package com.selnotec.core.message.channel.snmp_trap;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannel;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.SnmpCommunityTrapChannelConfig;
import com.selnotec.domain.model.message.channel.SnmpTrapChannelConfig;
import com.selnotec.domain.model.message.channel.SnmpV3TrapChannelConfig;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The channels SNMPV1_TRAP, SNMPV2C_TRAP and SNMPV3_TRAP, one instance per channel: sends a trap
 * to the manager of the profile whose one variable binding carries the subject and body as an
 * OctetString (UTF-8) under the message OID. A version 1 trap is enterprise-specific (specific
 * trap 1) with the trap OID as enterprise; a later one has sysUpTime.0 and the trap OID as
 * snmpTrapOID.0 before it. The channels have no recipients, and the attachments are not sent.
 */
public class SnmpTrapMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( SnmpTrapMessageChannel.class );

  /**
   * Used when the profile gives no port: the standard notification receiver port of SNMP4J.
   */
  private static final int DEFAULT_PORT = SnmpConstants.DEFAULT_NOTIFICATION_RECEIVER_PORT;

  private static final int SPECIFIC_TRAP = 1;

  /**
   * These tables map the names a profile may give, upper-cased, to SNMP4J protocol IDs;
   * getProtocol looks names up here.
   */
  private static final Map<String, OID> AUTH_PROTOCOLS = new HashMap<> ();
  private static final Map<String, OID> PRIV_PROTOCOLS = new HashMap<> ();

  static
  {
    AUTH_PROTOCOLS.put ( "MD5", AuthMD5.ID );
    AUTH_PROTOCOLS.put ( "SHA", AuthSHA.ID );
    AUTH_PROTOCOLS.put ( "SHA224", AuthHMAC128SHA224.ID );
    AUTH_PROTOCOLS.put ( "SHA256", AuthHMAC192SHA256.ID );
    AUTH_PROTOCOLS.put ( "SHA384", AuthHMAC256SHA384.ID );
    AUTH_PROTOCOLS.put ( "SHA512", AuthHMAC384SHA512.ID );
    PRIV_PROTOCOLS.put ( "DES", PrivDES.ID );
    PRIV_PROTOCOLS.put ( "3DES", Priv3DES.ID );
    PRIV_PROTOCOLS.put ( "AES128", PrivAES128.ID );
    PRIV_PROTOCOLS.put ( "AES192", PrivAES192.ID );
    PRIV_PROTOCOLS.put ( "AES256", PrivAES256.ID );
    // Registers the default security protocols of SNMP4J on the shared SecurityProtocols instance
    // that every USM built in send uses. It also adds the SHA-224 authentication protocol, which
    // the SHA224 entry above refers to.
    SecurityProtocols.getInstance ().addDefaultProtocols ();
    SecurityProtocols.getInstance ().addAuthenticationProtocol ( new AuthHMAC128SHA224 () );
  }

  /**
   * send reads this field to choose the version. Any value other than SNMPV1_TRAP or SNMPV2C_TRAP,
   * including null, takes the version 3 path.
   */
  private MessageChannel channel;

  /**
   * @param channel the channel, and so the SNMP version, of the traps: SNMPV1_TRAP, SNMPV2C_TRAP
   *        or SNMPV3_TRAP
   */
  public void setChannel ( MessageChannel channel )
  {
    this.channel = channel;
  }

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    // The version branches below cast this further, to the community config or to the version 3
    // config, so the profile type must match the channel.
    SnmpTrapChannelConfig config = (SnmpTrapChannelConfig) channelConfig;
    if ( StringUtils.isBlank ( config.getHost () ) || StringUtils.isBlank ( config.getTrapOid () ) ||
         StringUtils.isBlank ( config.getMessageOid () ) )
    {
      throw new MessageChannelException ( "The profile names no manager host, trap OID or message OID." );
    }
    // With no port and host nms1, this gives the manager text "nms1/162". That text is used only
    // in log and error messages.
    int port = config.getPort () == null ? DEFAULT_PORT : config.getPort ();
    String manager = config.getHost () + "/" + port;
    // JVM uptime is in milliseconds and TimeTicks count hundredths of a second, so 12,345 ms
    // becomes 1234 ticks. The same value serves as the v1 timestamp and as the sysUpTime.0
    // binding.
    long upTime = ManagementFactory.getRuntimeMXBean ().getUptime () / 10;
    VariableBinding text = new VariableBinding ( new OID ( config.getMessageOid () ),
      new OctetString ( MessageChannelUtils.getText ( message ).getBytes ( StandardCharsets.UTF_8 ) ) );

    MessageDispatcherImpl dispatcher = new MessageDispatcherImpl ();
    try
    {
      // The host is resolved inside the try, so an unknown host, being an IOException, becomes a
      // MessageChannelException naming the manager.
      UdpAddress address = new UdpAddress ( InetAddress.getByName ( config.getHost () ), port );
      Target target;
      PDU pdu;
      if ( channel == MessageChannel.SNMPV1_TRAP )
      {
        dispatcher.addMessageProcessingModel ( new MPv1 () );
        target = new CommunityTarget ( address, new OctetString (
          ( (SnmpCommunityTrapChannelConfig) config ).getCommunity () ) );
        target.setVersion ( SnmpConstants.version1 );
        PDUv1 pduV1 = new PDUv1 ();
        pduV1.setType ( PDU.V1TRAP );
        pduV1.setEnterprise ( new OID ( config.getTrapOid () ) );
        pduV1.setGenericTrap ( PDUv1.ENTERPRISE_SPECIFIC );
        pduV1.setSpecificTrap ( SPECIFIC_TRAP );
        // The agent address is the address of the local host as InetAddress.getLocalHost resolves
        // it.
        pduV1.setAgentAddress ( new IpAddress ( InetAddress.getLocalHost () ) );
        pduV1.setTimestamp ( upTime );
        pdu = pduV1;
      }
      else
      {
        if ( channel == MessageChannel.SNMPV2C_TRAP )
        {
          dispatcher.addMessageProcessingModel ( new MPv2c () );
          target = new CommunityTarget ( address, new OctetString (
            ( (SnmpCommunityTrapChannelConfig) config ).getCommunity () ) );
          target.setVersion ( SnmpConstants.version2c );
          pdu = new PDU ();
        }
        else
        {
          SnmpV3TrapChannelConfig configV3 = (SnmpV3TrapChannelConfig) config;
          // A blank engine ID uses a newly created local engine ID. Otherwise a leading 0x and all
          // colons are removed before the hex pairs are parsed, so 0x0a:0b becomes 0a0b.
          OctetString engineId = StringUtils.isBlank ( configV3.getEngineId () ) ?
            new OctetString ( MPv3.createLocalEngineID () ) :
            OctetString.fromHexStringPairs ( configV3.getEngineId ().replaceAll ( "^0x|:", "" ) );
          OctetString securityName = new OctetString ( configV3.getSecurityName () );
          OID authProtocol = getProtocol ( AUTH_PROTOCOLS, configV3.getAuthProtocol () );
          OID privProtocol = getProtocol ( PRIV_PROTOCOLS, configV3.getPrivProtocol () );
          // The USM starts with engine boots 0 and holds only this profile's user, keyed by its
          // security name.
          USM usm = new USM ( SecurityProtocols.getInstance (), engineId, 0 );
          usm.addUser ( securityName, new UsmUser ( securityName, authProtocol, toOctetString (
            configV3.getAuthPassphrase () ), privProtocol, toOctetString ( configV3.getPrivPassphrase () ) ) );
          dispatcher.addMessageProcessingModel ( new MPv3 ( usm ) );
          // The security level follows from which protocols are named. A privacy protocol gives
          // authPriv; otherwise an authentication protocol gives authNoPriv; with neither named it
          // is noAuthNoPriv.
          target = new UserTarget ( address, securityName, engineId.getValue (), privProtocol != null ?
            SecurityLevel.AUTH_PRIV : authProtocol != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV );
          target.setVersion ( SnmpConstants.version3 );
          pdu = new ScopedPDU ();
        }
        pdu.setType ( PDU.TRAP );
        // For v2c and v3, sysUpTime.0 is added first and snmpTrapOID.0 second, and the text
        // binding follows after the branch.
        pdu.add ( new VariableBinding ( SnmpConstants.sysUpTime, new TimeTicks ( upTime ) ) );
        pdu.add ( new VariableBinding ( SnmpConstants.snmpTrapOID, new OID ( config.getTrapOid () ) ) );
      }
      pdu.add ( text );

      Snmp snmp = new Snmp ( dispatcher, new DefaultUdpTransportMapping () );
      try
      {
        snmp.send ( pdu, target );
      }
      finally
      {
        // Closing in finally releases the UDP transport whether or not the send throws.
        snmp.close ();
      }
      log.debug ( "Trap {} sent to {}", message.getSubject (), manager );
    }
    catch ( IOException e )
    {
      throw new MessageChannelException ( "Error sending the trap to " + manager + ": " + e.getMessage (), e );
    }
  }

  /**
   * @return the OID of the protocol of the name, null for no name
   * @throws MessageChannelException for an unknown name
   */
  private static OID getProtocol ( Map<String, OID> protocols, String name )
    throws MessageChannelException
  {
    // A blank name means the protocol is not used, which lowers the security level chosen in send.
    if ( StringUtils.isBlank ( name ) )
    {
      return null;
    }
    // The name is trimmed and upper-cased, so " aes128 " finds AES128. A name missing from the
    // table, such as AES, throws.
    OID protocol = protocols.get ( name.trim ().toUpperCase () );
    if ( protocol == null )
    {
      throw new MessageChannelException ( "Unknown SNMP security protocol: " + name );
    }
    return protocol;
  }

  private static OctetString toOctetString ( String passphrase )
  {
    // A null passphrase stays null instead of becoming an empty OctetString.
    return passphrase == null ? null : new OctetString ( passphrase );
  }
}
