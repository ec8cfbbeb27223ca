/*
 * Holds one participant's identity and display data, together with two mutable colour types taken
 * from BlockView.AppointmentType beside the immutable fields. Equality and hashing go by gguid
 * ignoring case, while sorting goes by heading ignoring case.
 */
package de.fentaro.gwx4.core.entity;

import de.fentaro.gwx4.widget.calendar.BlockView;

import java.io.Serializable;

/**
 * Participant with gguid, display texts, type, member count and colour types.
 */
public class ParticipantData implements Comparable<ParticipantData> , Serializable{
	private static final long serialVersionUID = 8768766079254724325L;
	private final String gguid;
	private final String heading;
	private final String subtext;
	private final int members;
	private final int type;
	
	/**
	 * Both colour types start null and change only through their setters. The copy method does not
	 * carry them over.
	 */
	private BlockView.AppointmentType colorType = null;

	private BlockView.AppointmentType initColorType = null;
	
	public ParticipantData(String gguid, String heading, String subtext, int type, int members) {
		super();
		this.gguid = gguid;
		this.heading = heading;
		this.subtext = subtext;
		this.type = type;
		this.members = members;
	}

	public int getType() {
		return type;
	}

	public String getGguid() {
		return gguid;
	}

	public String getHeading() {
		return heading;
	}

	public String getSubtext() {
		return subtext;
	}
	
	public int getMembers() {
		return members;
	}

	public BlockView.AppointmentType getColorType() {
		return colorType;
	}

	public void setColorType(BlockView.AppointmentType colorType) {
		this.colorType = colorType;
	}

	public BlockView.AppointmentType getInitColorType() {
		return initColorType;
	}

	public void setInitColorType(BlockView.AppointmentType initColorType) {
		this.initColorType = initColorType;
	}

	@Override
	public int compareTo(ParticipantData param) {
		return this.getHeading().compareToIgnoreCase(param.getHeading());
	}
	
	@Override
	public boolean equals(Object that) {
		if(!(that instanceof ParticipantData))  return false;
		
		// The instanceof check returns false for null or for any other class. Matching gguids are
		// compared without regard to case.
		return this.getGguid().equalsIgnoreCase(((ParticipantData)that).getGguid());
	}

	@Override
	public int hashCode() {
		// Folds each character through upper case and then lower case, the same mapping
		// equalsIgnoreCase applies, so gguids that differ only in case hash alike. For example,
		// "aB" and "Ab" both give 31*97+98 = 3105.
		if(gguid == null) return 0;
		int h = 0;
		for(int i = 0; i < gguid.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(gguid.charAt(i)));
		}
		return h;
	}

	public ParticipantData copy() {
		return new ParticipantData(gguid, heading, subtext, type, members);
	}
}
