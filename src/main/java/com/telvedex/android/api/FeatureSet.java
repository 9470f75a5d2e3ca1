package com.telvedex.android.api;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

/**
 * Feature set, holding the value for the 34 features in TelveDex
 * The FeatureSet is implemented using the Builder pattern. That is, you
 * use the Builder class to build up the FeatureSet, then call build() to
 * create a FeatureSet object.
 *
 */
public final class FeatureSet {
	/** The TAG, used for logging */
	private static final String LOG_TAG = "FeatureSet";

	/** The number of Features in TelveDex */
	private static final Integer NUM_FEATURE_VALUES = 34;

	/** The feature values */
	private final byte[] featureValuesAsBytes;

	/** The feature weights, used in the distance function */
	private static final Byte[] featureWeightsAsBytes = new Byte[NUM_FEATURE_VALUES];

	/*
	 * Initialize the weights as soon as the class is loaded
	 */
	static {
		// The weights must be filled before any instance exists, since getDistanceTo unboxes them;
		// an unset slot would be null and throw.
		initializeFeatureWeightsAsBytes();
	}

	/**
	 * Constructor used by the builder. To modify the featureSet, use the Builder
	 *
	 * @param builder	The builder object, used to build the feature set
	 */
	protected FeatureSet(Builder builder) {
		// The array is copied, so a later change to the Builder (mask, setters) leaves a built
		// FeatureSet as it was.
		this.featureValuesAsBytes = builder.featureValuesAsBytes.clone();
	}

	/**
	 * Comparison operater.
	 * @param o Object to compare to.
	 * @return True if equal, false otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		boolean eq = false;
		if(o instanceof FeatureSet) {
			FeatureSet cp = (FeatureSet)o;

			// Equality and hashCode depend only on the values, so two sets with the same 34 bytes
			// are equal and hash alike.
			eq = Arrays.equals(featureValuesAsBytes, cp.featureValuesAsBytes);
		}
		return eq;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(featureValuesAsBytes);
	}

	/**
	 * Getter. The sensual feature.
	 * @return value of the sensual feature
	 */
	public int getSensualValue() {
		// The sensual value is stored under EROTIC; the getter and Builder setter must use the
		// same slot.
		return featureValuesAsBytes[Feature.EROTIC.ordinal()];
	}

	/**
	 * Getter. The tender feature.
	 * @return value of the tender feature
	 */
	public int getTenderValue() {
		return featureValuesAsBytes[Feature.TENDER.ordinal()];
	}

	/**
	 * Getter. The joy feature.
	 * @return value of the joy feature
	 */
	public int getJoyValue() {
		return featureValuesAsBytes[Feature.JOY.ordinal()];
	}

	/**
	 * Getter. The aggression feature.
	 * @return value of the aggression feature
	 */
	public int getAggressionValue() {
		// The aggression value is stored under ANGRY.
		return featureValuesAsBytes[Feature.ANGRY.ordinal()];
	}

	/**
	 * Getter. The tempo Feature.
	 * @return The tempo Feature.
	 */
	public int getTempoValue() {
		return featureValuesAsBytes[Feature.TEMPO_FEEL.ordinal()];
	}

	/**
	 * Getter. Get the featureValues. Do not modify the return array
	 * @return the feature values
	 */
	protected byte[] getFeatureValuesAsBytes() {
		// The live array is returned, so a caller writing to it changes this FeatureSet and its
		// hash code.
		return featureValuesAsBytes;
	}

	/**
	 * Get the distance to the given featureSet
	 * @param featureSet The featureSet to calculate the distance to.
	 * @return the distance to the featureSet
	 */
	protected int getDistanceTo(FeatureSet featureSet) {
		int featureDistance = 0;
		// Both arrays hold at least NUM_FEATURE_VALUES entries, which every Builder constructor
		// ensures; entries beyond them have no weight and are not compared.
		for(int index = 0; index < NUM_FEATURE_VALUES; index++) {
			int valueA = featureSet.featureValuesAsBytes[index];
			int valueB = featureValuesAsBytes[index];

			// If either of the features are not set, then this feature (pair) don't have any contribution to the distance
			if(valueA != 0 && valueB != 0) {
				int diff = Math.abs(valueA - valueB);
				// Each difference is raised to that feature's weight, e.g. genre values 2 and 6
				// with weight 3 add 4^3 = 64, mood values 2 and 6 with weight 2 add 16.
				featureDistance += pow(diff, featureWeightsAsBytes[index]);
			}
		}

		return featureDistance;
	}

	/**
	 * Integer power by repeated squaring.
	 * @param n The base
	 * @param p The power
	 * @return n^p
	 */
	int pow (int n, int p) {
		// A power of zero or below yields 1, so a zero weight would make every set pair add 1.
		if (p <= 0) return 1;
		if (p == 1) return n;

		// Recursion halves the power: p = 3 gives pow(n,1) = n, squared to n^2, then times n as p
		// is odd.
		int m = pow(n, p>>1);
		m*=m;
		if ((p&0x1) == 1) m*=n;
		return m;
	}

	/**
	 * Get the value of a feature
	 * @param index the index of the feature
	 * @return The value of the given feature
	 */
	protected int getValue(int index) {
		// Out-of-range indexes are rejected here instead of surfacing as an array index exception.
		if(index < 0 || index >= NUM_FEATURE_VALUES) {
			throw new InvalidParameterException();
		}
		return featureValuesAsBytes[index];
	}

	/**
	 * Every Feature constant needs a weight here; adding one without a weight leaves a null that
	 * fails in getDistanceTo.
	 */
	private static void initializeFeatureWeightsAsBytes() {
		featureWeightsAsBytes[Feature.BLUES.ordinal()] = 3;
		featureWeightsAsBytes[Feature.COUNTRY.ordinal()] = 3;
		featureWeightsAsBytes[Feature.EASY_LISTENING.ordinal()] = 3;
		featureWeightsAsBytes[Feature.ELECTRONICA.ordinal()] = 3;
		featureWeightsAsBytes[Feature.FOLK.ordinal()] = 3;
		featureWeightsAsBytes[Feature.HIP_HOP_URBAN.ordinal()] = 3;
		featureWeightsAsBytes[Feature.JAZZ.ordinal()] = 3;
		featureWeightsAsBytes[Feature.LATIN.ordinal()] = 3;
		featureWeightsAsBytes[Feature.NEW_AGE.ordinal()] = 3;
		featureWeightsAsBytes[Feature.POP.ordinal()] = 3;
		featureWeightsAsBytes[Feature.RNB_SOUL.ordinal()] = 3;
		featureWeightsAsBytes[Feature.ROCK.ordinal()] = 3;

		featureWeightsAsBytes[Feature.ANGRY.ordinal()] = 2;
		featureWeightsAsBytes[Feature.EROTIC.ordinal()] = 2;
		featureWeightsAsBytes[Feature.FEAR.ordinal()] = 2;
		featureWeightsAsBytes[Feature.JOY.ordinal()] = 2;
		featureWeightsAsBytes[Feature.SAD.ordinal()] = 2;
		featureWeightsAsBytes[Feature.TENDER.ordinal()] = 2;

		featureWeightsAsBytes[Feature.GOSPEL.ordinal()] = 3;
		featureWeightsAsBytes[Feature.REGGAE.ordinal()] = 3;
		featureWeightsAsBytes[Feature.WORLD.ordinal()] = 3;

		featureWeightsAsBytes[Feature.BEAT_TYPE.ordinal()] = 2;
		featureWeightsAsBytes[Feature.CHOIR_TYPE.ordinal()] = 1;
		featureWeightsAsBytes[Feature.CLASSICAL_MAIN_GENRE.ordinal()] = 3;
		featureWeightsAsBytes[Feature.PROMINENT_VOICE_TYPE.ordinal()] = 2;
		featureWeightsAsBytes[Feature.RHYTHMIC_ENSEMBLE.ordinal()] = 2;
		featureWeightsAsBytes[Feature.PROMINENT_INSTRUMENT.ordinal()] = 2;
		featureWeightsAsBytes[Feature.COMPOSITION_STYLE_ERA.ordinal()] = 3;
		featureWeightsAsBytes[Feature.SOUNDER_PERIOD.ordinal()] = 2;
		featureWeightsAsBytes[Feature.BEAT_IMPACT.ordinal()] = 2;
		featureWeightsAsBytes[Feature.CLASSICAL_CROSSOVER.ordinal()] = 2;
		featureWeightsAsBytes[Feature.CLASSICAL_ENSEMBLE.ordinal()] = 2;
		featureWeightsAsBytes[Feature.SOUND_TEXTURE.ordinal()] = 2;
		featureWeightsAsBytes[Feature.TEMPO_FEEL.ordinal()] = 3;
	}

	/**
	 * The features, in the order of the feature values.
	 * If you edit these, you may need to edit the weights as well in initializeFeatureWeightsAsBytes()
	 *
	 */
	protected enum Feature {
		/**
		 * The order of these constants is the index into the value and weight arrays and the digit
		 * position in the string form; reordering changes the meaning of stored data.
		 */
		BLUES,
		COUNTRY,
		EASY_LISTENING,
		ELECTRONICA,
		FOLK,
		HIP_HOP_URBAN,
		JAZZ,
		LATIN,
		NEW_AGE,
		POP,
		RNB_SOUL,
		ROCK,

		ANGRY,
		EROTIC,
		FEAR,
		JOY,
		SAD,
		TENDER,

		GOSPEL,
		REGGAE,
		WORLD,

		BEAT_TYPE,
		CHOIR_TYPE,
		CLASSICAL_MAIN_GENRE,
		PROMINENT_VOICE_TYPE,
		RHYTHMIC_ENSEMBLE,
		PROMINENT_INSTRUMENT,
		COMPOSITION_STYLE_ERA,
		SOUNDER_PERIOD,
		BEAT_IMPACT,
		CLASSICAL_CROSSOVER,
		CLASSICAL_ENSEMBLE,
		SOUND_TEXTURE,

		TEMPO_FEEL,
	}

	/**
	 * Build a FeatureSet using the builder pattern.
	 *
	 */
	public static class Builder {
		/** The feature values */
		private byte[] featureValuesAsBytes = new byte[NUM_FEATURE_VALUES];

		/**
		 * Empty constructor.
		 */
		public Builder() {
			// A new array is already zeroed; this keeps every constructor starting from all
			// features unset.
			clearFeatureValues();
		}

		/**
		 * Construct a Builder from a set of main feature values
		 *
		 * @param sensual		The sensual value
		 * @param tender		The tender value
		 * @param joy			The joy value
		 * @param aggression	The aggression value
		 * @param tempo			The tempo value
		 */
		public Builder(Integer sensual, Integer tender, Integer joy, Integer aggression, Integer tempo) {
			clearFeatureValues();
			// The five values are validated 1 to 7 before storing, so byteValue never truncates;
			// the other 29 features stay 0 (unset).
			verifyFeatureValue(sensual);
			verifyFeatureValue(tender);
			verifyFeatureValue(joy);
			verifyFeatureValue(aggression);
			verifyFeatureValue(tempo);
			featureValuesAsBytes[Feature.EROTIC.ordinal()] = sensual.byteValue();
			featureValuesAsBytes[Feature.TENDER.ordinal()] = tender.byteValue();
			featureValuesAsBytes[Feature.JOY.ordinal()] = joy.byteValue();
			featureValuesAsBytes[Feature.ANGRY.ordinal()] = aggression.byteValue();
			featureValuesAsBytes[Feature.TEMPO_FEEL.ordinal()] = tempo.byteValue();
		}

		/**
		 * Construct a FeatureSet from its string form: one digit per feature.
		 *
		 * @param featureSet String of digits, each between '1' and '7'.
		 */
		Builder (String featureSet) {
			clearFeatureValues();
			// Longer strings are accepted and only the first 34 characters are read.
			if (featureSet == null || featureSet.length() < NUM_FEATURE_VALUES) {
				throw new IllegalArgumentException("Invalid featureSet length: " + (featureSet == null ? "null" : featureSet.length()));
			}

			// Each character is parsed as its own number; a non-digit throws
			// NumberFormatException, and a sign or digit 0, 8 or 9 fails the check below.
			featureValuesAsBytes[0] = Byte.parseByte(featureSet.substring(0, 1));
			featureValuesAsBytes[1] = Byte.parseByte(featureSet.substring(1, 2));
			featureValuesAsBytes[2] = Byte.parseByte(featureSet.substring(2, 3));
			featureValuesAsBytes[3] = Byte.parseByte(featureSet.substring(3, 4));
			featureValuesAsBytes[4] = Byte.parseByte(featureSet.substring(4, 5));
			featureValuesAsBytes[5] = Byte.parseByte(featureSet.substring(5, 6));
			featureValuesAsBytes[6] = Byte.parseByte(featureSet.substring(6, 7));
			featureValuesAsBytes[7] = Byte.parseByte(featureSet.substring(7, 8));
			featureValuesAsBytes[8] = Byte.parseByte(featureSet.substring(8, 9));
			featureValuesAsBytes[9] = Byte.parseByte(featureSet.substring(9, 10));
			featureValuesAsBytes[10] = Byte.parseByte(featureSet.substring(10, 11));
			featureValuesAsBytes[11] = Byte.parseByte(featureSet.substring(11, 12));
			featureValuesAsBytes[12] = Byte.parseByte(featureSet.substring(12, 13));
			featureValuesAsBytes[13] = Byte.parseByte(featureSet.substring(13, 14));
			featureValuesAsBytes[14] = Byte.parseByte(featureSet.substring(14, 15));
			featureValuesAsBytes[15] = Byte.parseByte(featureSet.substring(15, 16));
			featureValuesAsBytes[16] = Byte.parseByte(featureSet.substring(16, 17));
			featureValuesAsBytes[17] = Byte.parseByte(featureSet.substring(17, 18));
			featureValuesAsBytes[18] = Byte.parseByte(featureSet.substring(18, 19));
			featureValuesAsBytes[19] = Byte.parseByte(featureSet.substring(19, 20));
			featureValuesAsBytes[20] = Byte.parseByte(featureSet.substring(20, 21));
			featureValuesAsBytes[21] = Byte.parseByte(featureSet.substring(21, 22));
			featureValuesAsBytes[22] = Byte.parseByte(featureSet.substring(22, 23));
			featureValuesAsBytes[23] = Byte.parseByte(featureSet.substring(23, 24));
			featureValuesAsBytes[24] = Byte.parseByte(featureSet.substring(24, 25));
			featureValuesAsBytes[25] = Byte.parseByte(featureSet.substring(25, 26));
			featureValuesAsBytes[26] = Byte.parseByte(featureSet.substring(26, 27));
			featureValuesAsBytes[27] = Byte.parseByte(featureSet.substring(27, 28));
			featureValuesAsBytes[28] = Byte.parseByte(featureSet.substring(28, 29));
			featureValuesAsBytes[29] = Byte.parseByte(featureSet.substring(29, 30));
			featureValuesAsBytes[30] = Byte.parseByte(featureSet.substring(30, 31));
			featureValuesAsBytes[31] = Byte.parseByte(featureSet.substring(31, 32));
			featureValuesAsBytes[32] = Byte.parseByte(featureSet.substring(32, 33));
			featureValuesAsBytes[33] = Byte.parseByte(featureSet.substring(33, 34));

			// Every feature must be 1 to 7 here, so a string cannot express an unset feature.
			for (byte b : featureValuesAsBytes) {
				verifyFeatureValue(Integer.valueOf(b));
			}
		}

		/**
		 * Construct a FeatureSet from another FeatureSet
		 *
		 * @param featureValues A FeatureSet
		 */
		Builder (FeatureSet featureValues) {
			for (int index = 0; index < NUM_FEATURE_VALUES; index++) {
				// Values are copied one by one so the new Builder does not share the source array.
				this.featureValuesAsBytes[index] = featureValues.featureValuesAsBytes[index];
			}
		}
		/**
		 * Construct as the per-feature average of the non-zero values in the given FeatureSets
		 * @param featureSets The FeatureSets to aggregate
		 */
		Builder(List<FeatureSet> featureSets) {
			clearFeatureValues();
			// A feature is averaged only over sets where it is above zero; integer division
			// truncates, e.g. 3, 4 and 0 give 7 / 2 = 3. A feature no set has stays 0, and an
			// empty list gives all zeros.
			for(int index = 0; index < Feature.values().length; index++) {
				int numberOfValuesGreaterThanZero = 0;
				int totalValue = 0;

				for(FeatureSet featureSet : featureSets) {
					int value = featureSet.getValue(index);
					if (value > 0) {
						totalValue += value;
						numberOfValuesGreaterThanZero++;
					}
				}

				Integer averageValue = 0;
				if(numberOfValuesGreaterThanZero > 0) {
					averageValue = totalValue / numberOfValuesGreaterThanZero;
				}
				featureValuesAsBytes[index] = averageValue.byteValue();
			}
		}

		/**
		 * Construct a FeatureSet from an array of featureValues
		 *
		 * @param featureValues The array of feature values (size must be the number of features)
		 */
		Builder (byte[] featureValues) {
			// Only the length is checked, not the range of values, so zeros and out-of-range bytes
			// pass; extra entries beyond 34 are kept.
			if (featureValues == null || featureValues.length < NUM_FEATURE_VALUES) {
				throw new IllegalArgumentException("Invalid featureSet length: " + (featureValues == null ? "null" : featureValues.length));
			}

			// The clone keeps later changes to the caller's array from reaching this Builder.
			this.featureValuesAsBytes = featureValues.clone();
		}

		/**
		 * Set the sensual feature value
		 * @param value	The new value
		 */
		public void setSensual(Integer value) {
			// Null throws from unboxing here, before anything is stored.
			verifyFeatureValue(value);
			featureValuesAsBytes[Feature.EROTIC.ordinal()] = value.byteValue();
		}

		/**
		 * Set the tender feature value
		 * @param value	The new value
		 */
		public void setTender(Integer value) {
			verifyFeatureValue(value);
			featureValuesAsBytes[Feature.TENDER.ordinal()] = value.byteValue();
		}

		/**
		 * Set the joy feature value
		 * @param value	The new value
		 */
		public void setJoy(Integer value) {
			verifyFeatureValue(value);
			featureValuesAsBytes[Feature.JOY.ordinal()] = value.byteValue();
		}

		/**
		 * Set the aggression feature value
		 * @param value	The new value
		 */
		public void setAggression(Integer value) {
			verifyFeatureValue(value);
			featureValuesAsBytes[Feature.ANGRY.ordinal()] = value.byteValue();
		}

		/**
		 * Set the tempo feature value
		 * @param value	The new value
		 */
		public void setTempo(Integer value) {
			verifyFeatureValue(value);
			featureValuesAsBytes[Feature.TEMPO_FEEL.ordinal()] = value.byteValue();
		}

		/**
		 * Private method for clearing the values
		 */
		private void clearFeatureValues() {
			for(int index = 0; index < NUM_FEATURE_VALUES; index++) {
				featureValuesAsBytes[index] = 0;
			}
		}

		/**
		 * Method to mask another FeatureSet. All non-zero values of the mask are copied to "this" featureSet
		 * @param mask the feature set
		 */
		void mask(FeatureSet mask) {
			// Zeros in the mask leave the existing value unchanged, so the mask only overrides
			// features it sets.
			for (int index = 0; index < NUM_FEATURE_VALUES; index++) {
				if (mask.featureValuesAsBytes[index] != 0) {
					this.featureValuesAsBytes[index] = mask.featureValuesAsBytes[index];
				}
			}
		}

		/**
		 * Build a FeatureSet based on the given information
		 * @return the FeatureSet
		 */
		public FeatureSet build() {
			// Each built FeatureSet gets its own copy of this Builder's array; further Builder calls
			// leave sets already built unchanged.
			return new FeatureSet(this);
		}

		/**
		 * Check that the value is within permitted bounds
		 * @param featureValue the value to check
		 * @throws IllegalArgumentException
		 */
		private void verifyFeatureValue(Integer featureValue) {
			// A null value throws NullPointerException on unboxing rather than
			// IllegalArgumentException.
			if(featureValue < 1 || featureValue > 7) {
				throw new IllegalArgumentException("The feature value must be between 1 and 7");
			}
		}
	}
}
