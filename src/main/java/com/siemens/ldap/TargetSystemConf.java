package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

/**
 * Attributes of target system configuration objects.<br>
 * The constructor /TargetSystemConf(LDAPEntry e)/ initializes an object from
 * an LDAPEntry containing the respective data.
 */

public class TargetSystemConf {

	private static final LogSupport LOG = LogSupport.forName(TargetSystemConf.class);
	
	private String dn;
	private String normdDN;

	public String getDN() {
		return dn;
	}
	public String getNormdDN() {
		return normdDN;
	}
	/**
	 * The only place normdDN is set, which keeps it consistent with dn.
	 */
	public TargetSystemConf setDn(String dn) {
		this.dn = dn;
		this.normdDN = LdapUtils.normalize(dn);
		return this;
	}
	

	/**
	 * True membership information is found at or derived from account objects.
	 * In this case membership changes are provisioned on account objects.<br>
	 * Read from the dxrOptions value 'ReferenceGroupFromAccount'.
	 */
	private boolean membersAtAccount = true;

	public boolean isMembersAtAccount() {
		return membersAtAccount;
	}
	public TargetSystemConf setMembersAtAccount(boolean membersAtAccount) {
		this.membersAtAccount = membersAtAccount;
		return this;
	}
	
	/**
	 * Attribute to be used for identifying members of groups
	 * (here: <b>dxrAssignAttribute</b>).
	 */
	private String targetAttributeForMembers = "dxrPrimaryKey"; // default unless configured otherwise

	public String getAssignAttribute() {
		return targetAttributeForMembers;
	}
	public TargetSystemConf setAssignAttribute(String assignAttribute) {
		this.targetAttributeForMembers = assignAttribute;
		return this;
	}
	
	/**
	 * Indicates the attribute containing member information on group objects.
	 */
	private String memberAttribute = null;
	
	public String getMemberAttribute() {
		return memberAttribute;
	}
	public TargetSystemConf setMemberAttribute(String memberAttribute) {
		this.memberAttribute = memberAttribute;
		return this;
	}
	
	/**
	 * Indicates that usage of accounts is intended for the target system,
	 * i.e. 'dxrAssignObject' is 'SvcTSAccount'.
	 */
	private boolean needsAccounts = true; 
	
	public boolean needsAccounts() {
		return needsAccounts;
	}
	public TargetSystemConf setNeedsAccounts(boolean needsAccounts) {
		this.needsAccounts = needsAccounts;
		return this;
	}
	
	/**
	 * Indicates that additional membership attributes are to be provisioned
	 * (read from 'dxrAssignmentStates').
	 */
	private boolean needsMemberState = true;

	public boolean needsMemberState() {
		return needsMemberState;
	}
	public TargetSystemConf setNeedsMemberState(boolean needsMemberState) {
		this.needsMemberState = needsMemberState;
		return this;
	}

	/**
	 * Some target systems are designed such that a limited number of members can be in a group.
	 * Values other than 0 or fewer indicate that restriction.
	 */
	private int groupMemberLimit = 0; // group member limitation copied from configuration


	public int getGroupMemberLimit() {
		return groupMemberLimit;
	}
	public TargetSystemConf setGroupMemberLimit(int groupMemberLimit) {
		this.groupMemberLimit = groupMemberLimit;
		return this;
	}
	
	/**
	 * Some target systems do not support joins by nested groups.
	 * This configuration attribute avoids these cases in situations, where nested groups might occur.
	 */
	private boolean ignoreNestedGroups = false; 

	public boolean getIgnoreNestedGroups() {
		return ignoreNestedGroups;
	}
	public TargetSystemConf setIgnoreNestedGroups(boolean ignoreNestedGroups) {
		this.ignoreNestedGroups = ignoreNestedGroups;
		return this;
	}
	
	private boolean smoothAccountCreation = true;
	private List<String> peerTS;

	/**
	 * Takes the LDAP attribute value 'dxrSmoothAccountCreation'.
	 */
	public boolean isSmoothAccountCreation() {
		return smoothAccountCreation;
	}
	public TargetSystemConf setSmoothAccountCreation(boolean smoothAccountCreation) {
		this.smoothAccountCreation = smoothAccountCreation;
		return this;
	}
	/**
	 * List of target systems that shall be notified about changes concerning the current one.
	 * These are a kind of peers.
	 * Read from attribute 'dxrPeerTS'.
	 */
	public List<String> getPeerTS() {
		return peerTS;
	}
	public TargetSystemConf setPeerTS(List<String> peerTS) {
		this.peerTS = peerTS;
		return this;
	}
	
	/**
	 * Maximum time to delete accounts, read from 'dxrMaxTime2Delete'.
	 * Null if not configured.
	 */
	private Integer maxTime2Delete = null;
	
	/**
	 * Maximum time to disable accounts, read from 'dxrMaxTime2Disable'.
	 * Null if not configured.
	 */
	private Integer maxTime2Disable = null;
	
	public Integer getMaxTime2Delete() {
		return maxTime2Delete;
	}
	public TargetSystemConf setMaxTime2Disable(Integer maxTime2Disable) {
		this.maxTime2Disable = maxTime2Disable;
		return this;
	}
	public Integer getMaxTime2Disable() {
		return maxTime2Disable;
	}
	public TargetSystemConf setMaxTime2Delete(Integer maxTime2Delete) {
		this.maxTime2Delete = maxTime2Delete;
		return this;
	}

	private Map<String, List<String>> attributes = new HashMap<>();
	
	public Map<String, List<String>> getAttributes() {
		return attributes;
	}
	

	// Extractors for specific values of the multi-valued attribute dxrOptions.
	private static final Function<String, String> getReferenceGroupFromAccount = LdapUtils.transformSpecificValue("referencegroupfromaccount");
	/**
	 * Each function picks the value of one named option out of dxrOptions values.
	 */
	private static final Function<String, String> getGroupMemberLimit          = LdapUtils.transformSpecificValue("groupmemberlimit");
	private static final Function<String, String> getIgnoreNestedGroups        = LdapUtils.transformSpecificValue("ignoreNestedGroups");
	
	////////////////////////////////////////
	//
	// Constructors
	//
	////////////////////////////////////////
	public TargetSystemConf() {
	}
	
	/**
	 * Preferred constructor.
	 *
	 * @param ldapEntry Target system config entry to contain all config info.
	 */
	public TargetSystemConf(LDAPEntry ldapEntry) {
		init(ldapEntry);
	}
	
	/**
	 * Only the listed fields are taken over. The attribute map of the copy stays empty, and the
	 * peer list is the same list instance as in the source.
	 */
	public TargetSystemConf(TargetSystemConf srcConf) {
		this.setDn(srcConf.getDN())
		.setAssignAttribute(srcConf.getAssignAttribute())
		.setMemberAttribute(srcConf.getMemberAttribute())
		.setNeedsAccounts(srcConf.needsAccounts())
		.setMembersAtAccount(srcConf.isMembersAtAccount())
		.setSmoothAccountCreation(srcConf.isSmoothAccountCreation())
		.setNeedsMemberState(srcConf.needsMemberState())
		.setGroupMemberLimit(srcConf.getGroupMemberLimit())
		.setMaxTime2Delete(srcConf.getMaxTime2Delete())
		.setMaxTime2Disable(srcConf.getMaxTime2Disable())
		.setIgnoreNestedGroups(srcConf.getIgnoreNestedGroups())
		.setPeerTS(srcConf.getPeerTS())
		;
	}
	
	/**
	 * Order matters: needsAccounts must be set before the member attribute default below, which
	 * depends on it. Every dxrOptions-derived field is overwritten here, so the field initialisers
	 * only apply to the no-argument constructor.
	 */
	private void init(LDAPEntry ldapEntry) {
		this.setDn(ldapEntry.getDN());
		needsAccounts = "SvcTSAccount".equalsIgnoreCase(LdapUtils.getStringValue(ldapEntry, "dxrAssignObject"));
		needsMemberState = LdapUtils.getBooleanValue(ldapEntry, "dxrAssignmentStates");
		targetAttributeForMembers = LdapUtils.getStringValue(ldapEntry, "dxrAssignAttribute");
		// An absent or empty dxrAssignAttribute falls back to "dxrPrimaryKey" when accounts are
		// used, otherwise to "dn".
		if (Objects.isNull(targetAttributeForMembers) || targetAttributeForMembers.isEmpty()) {
			this.targetAttributeForMembers = needsAccounts ? "dxrPrimaryKey" : "dn";
		}
		memberAttribute = LdapUtils.getStringValue(ldapEntry,"dxrMemberAttribute");
		List<String> groupFromAccount = LdapUtils.getStringValues(ldapEntry, "dxrOptions", getReferenceGroupFromAccount);
		// Unlike the field default of true, an entry without the referencegroupfromaccount option
		// yields false. Only the first matching dxrOptions value counts, and any text other than
		// "true" (case ignored) gives false.
		membersAtAccount = Objects.nonNull(groupFromAccount) && !groupFromAccount.isEmpty() && 
				Boolean.parseBoolean(groupFromAccount.get(0));
		
		List<String> ignoreNestedList = LdapUtils.getStringValues(ldapEntry, "dxrOptions", getIgnoreNestedGroups);
		ignoreNestedGroups = Objects.nonNull(ignoreNestedList) && !ignoreNestedList.isEmpty() && 
				Boolean.parseBoolean(ignoreNestedList.get(0));
		
		List<String> sMemberLimit = LdapUtils.getStringValues(ldapEntry, "dxrOptions", getGroupMemberLimit);
		// On a parse failure the field keeps its initial 0, which means no member limit. For
		// example, a groupmemberlimit value of "abc" logs a warning and leaves 0.
		try {
			groupMemberLimit = Objects.nonNull(sMemberLimit) && !sMemberLimit.isEmpty() ?
					Integer.parseInt(sMemberLimit.get(0)) :
					0;
		} catch (NumberFormatException e) {
			LOG.warn(String.format("NumberFormatException parsing dxrOptions(groupmemberlimit) value %s: %s",
					sMemberLimit, e.getMessage()));
		}
		String sMaxTime2Delete = LdapUtils.getStringValue(ldapEntry, "dxrMaxTime2Delete");
		// Absent, empty or unparsable values leave the field null, meaning not configured.
		if (Objects.nonNull(sMaxTime2Delete) && !sMaxTime2Delete.isEmpty()) {
			try {
				maxTime2Delete = Integer.parseInt(sMaxTime2Delete);
			} catch (NumberFormatException e) {
				LOG.warn(String.format("NumberFormatException parsing dxrMaxTime2Delete value %s: %s",
						sMaxTime2Delete, e.getMessage()));
			}
		}
		String sMaxTime2Disable = LdapUtils.getStringValue(ldapEntry, "dxrMaxTime2Disable");
		if (Objects.nonNull(sMaxTime2Disable) && !sMaxTime2Disable.isEmpty()) {
			try {
				maxTime2Disable = Integer.parseInt(sMaxTime2Disable);
			} catch (NumberFormatException e) {
				LOG.warn(String.format("NumberFormatException parsing dxrMaxTime2Disable value %s: %s",
						sMaxTime2Disable, e.getMessage()));
			}
		}
		this.setSmoothAccountCreation(LdapUtils.getBooleanValue(ldapEntry, "dxrSmoothAccountCreation"));
		this.setPeerTS(LdapUtils.getValuesAsList(ldapEntry, "dxrPeerTS"));
		// finally
		fillAttrMap(ldapEntry);
	}
	
	
	/**
	 * Keys are lower-cased attribute names. "dn" and "id" both hold the entry DN and are put
	 * first, so an attribute of the same name read later replaces them.
	 */
	private void fillAttrMap(LDAPEntry ldapEntry) {
		// A null entry leaves the map empty.
		if (Objects.isNull(ldapEntry)) {
			return;
		}
		attributes.put("dn", List.of(ldapEntry.getDN()));
		attributes.put("id", List.of(ldapEntry.getDN()));
		for (Enumeration<LDAPAttribute> attrEnum = ldapEntry.getAttributeSet().getAttributes();
				attrEnum.hasMoreElements();) {
			LDAPAttribute attr = attrEnum.nextElement();
			final String nameLc = attr.getName().toLowerCase();
			attributes.put(nameLc, Arrays.asList(attr.getStringValueArray()));
		}
	}
}
