/*
 * Holds a sequence of IP address divisions tied to a network, works out the grouping's prefix
 * length from the divisions' own prefixes, and reports runs of consecutive full-range (or
 * prefix-block) divisions as lists of index ranges. Run lists are kept in a static tree of
 * RangeCache nodes rooted at instanceof__2. Each node stands for one run at a given start and
 * length, and its parent stands for the run before it, so walking up to the root yields the whole
 * list. Nodes are made lazily under locks, or all up front in the static initializer when
 * RangeCache.else_ is set before the class loads. The prefix length is cached in private_, with
 * volatile_ as the marker for no prefix.
 */
package inet.ipaddr.format.standard;

import inet.ipaddr.IPAddressNetwork;
import inet.ipaddr.InconsistentPrefixException;
import inet.ipaddr.format.AddressDivisionBase;
import inet.ipaddr.format.AddressDivisionGroupingBase;
import inet.ipaddr.format.AddressDivisionSeries;
import inet.ipaddr.format.AddressGenericDivision;
import inet.ipaddr.format.IPAddressDivisionSeries;
import inet.ipaddr.format.IPAddressGenericDivision;
import inet.ipaddr.format.string.IPAddressStringDivision;

import java.util.Arrays;
import java.util.Objects;

public abstract class IPAddressDivisionGrouping extends AddressDivisionGrouping implements IPAddressDivisionSeries {

	/**
	 * Root of the range tree: its rows are indexed by the start of the first run and its columns
	 * by run length minus one.
	 */
	public static final RangeCache instanceof__2 = new RangeCache();

	/**
	 * Network of this grouping; both constructors throw rather than leave it null.
	 */
	public final IPAddressNetwork implements__2;

	static {
		// builds the whole cache tree up front when enabled
		if(RangeCache.else_) {
			instanceof__2.case_(-1);
		}
	}

	/**
	 * One run of divisions: for__2 is the first index and new__2 the count.
	 */
	public static class Range {
		public final int for__2;
		public final int new__2;

		public Range(int start, int length) {
			this.for__2 = start;
			this.new__2 = length;
		}

		@Override
		public String toString() {
			// Prints the end as exclusive, so Range(2, 3) shows as [2,5].
			return new StringBuilder().append('[').append(for__2).append(',').append(for__2 + new__2).append(']').toString();
		}
	}

	public static class RangeList {
		public final Range[] for__2;

		public RangeList(Range[] ranges) {
			this.for__2 = Objects.requireNonNull(ranges);
		}

		public Range for__2(int index) {
			return for__2[index];
		}

		public int new__2() {
			return for__2.length;
		}

		@Override
		public String toString() {
			return Arrays.asList(for__2).toString();
		}
	}

	/**
	 * Tree node: case_ is this node's run, new__2 the parent holding the earlier runs, for__2 the
	 * children by gap and length, and try__2 the list once built.
	 */
	public static class RangeCache {
		public static boolean else_;
		/**
		 * Shared empty list, preset on the root because the root stands for no runs.
		 */
		public static final RangeList goto_ = new RangeList(new Range[] {});

		public RangeList try__2;
		public RangeCache[][] for__2;
		public RangeCache new__2;
		public Range case_;

		public RangeCache() {
			this(null, 8, null);
			try__2 = goto_;
		}

		/**
		 * Row i gets childLen - i slots, so gap plus length stays within the width; a childLen of
		 * zero or less leaves for__2 null and the node a leaf.
		 */
		public RangeCache(RangeCache parent, int childLen, Range miniRange) {
			if(childLen > 0) {
				for__2 = new RangeCache[childLen][];
				for(int i = 0; i < childLen; i++) {
					for__2[i] = new RangeCache[childLen - i];
				}
			}
			this.new__2 = parent;
			this.case_ = miniRange;
		}

		/**
		 * Fills every child slot, computes each child's list at once, then expands each child with
		 * its run's end index as the new offset. Below the root, children reuse the Range held by
		 * the root child with the same absolute start and length.
		 */
		public void case_(int offset) {
			if(for__2 == null) { //nothing to init, this case just for safety

			} else {
				for(int i = 0; i < for__2.length; i++) {
					RangeCache children[] = this.for__2[i];
					for(int j = 0; j < children.length; j++) {
						Range nextRange;
						if(offset == -1) {
							// At the root offset is -1, so i is the start and j + 1 the length: i
							// = 2, j = 2 gives Range(2, 3).
							nextRange = new Range( i + offset + 1, j + 1);
						} else {
							RangeCache child = instanceof__2.for__2[i + offset + 1][j];
							nextRange = child.case_;
						}				
						// The width shrinks as the run ends later: at the root with i = 2, j = 2
						// it is 8 - (-1 + 2 + 2 + 3) = 2.
						RangeCache child = children[j] = new RangeCache(this, 8 - (offset + i + j + 3), nextRange);
						child.new__2();
					}
				}
				// This second pass starts only after all sibling slots have been filled.
				for(int i = 0; i < this.for__2.length; i++) {
					RangeCache children[] = this.for__2[i];
					for(int j = 0; j < children.length; j++) {
						RangeCache child = children[j];
						Range range = child.case_;
						child.case_(range.for__2 + range.new__2);
					}
				}
			}
		}

		/**
		 * Row is the gap startIndex - offset - 1 after the previous run's end (offset -1 when
		 * there is none), column is rangeSize - 1; at the root, start 2 with size 3 selects slot
		 * [2][2]. Uses double-checked locking on this node.
		 */
		public RangeCache for__2(int startIndex, int offset, int rangeSize) {
			int i = startIndex - offset - 1;
			int j = rangeSize - 1;
			RangeCache result = for__2[i][j];
			if(result == null) {
				synchronized(this) {
					result = for__2[i][j];
					if(result == null) {
						int remainingWidth = 8 - (offset + 1);
						RangeCache cachedChild = instanceof__2;
						Range miniRange;
						// Below the root the Range comes from the root's slot for the same start
						// and size, creating that root child first if needed, so equal runs share
						// one Range object.
						if(this == cachedChild) {
							miniRange = new Range(startIndex, rangeSize);
						} else {
							synchronized(instanceof__2) {
								RangeCache topLevelCache = instanceof__2.for__2[startIndex][j];
								if(topLevelCache == null) {
									topLevelCache = instanceof__2.for__2[startIndex][j] = new RangeCache(cachedChild, 8, miniRange = new Range(startIndex, rangeSize));
								} else {
									miniRange = topLevelCache.case_;
								}
							}
						}
						result = for__2[i][j] = new RangeCache(this, remainingWidth, miniRange);
					}
				}
			}
			return result;
		}

		/**
		 * Counts ancestors to size the array, stores this node's run last and lets the parent
		 * chain fill the earlier slots; a node two levels below the root yields its parent's run,
		 * then its own.
		 */
		public RangeList new__2() {
			RangeList result = try__2;
			if(result == null) {
				RangeCache currentCache = this.new__2;
				int len = 0;
				while(currentCache != null) {
					len++;
					currentCache = currentCache.new__2;
				}
				Range ranges[] = new Range[len];
				if(len > 0) {
					ranges[--len] = case_;
					if(len > 0) {
						this.new__2.try__2(ranges, len);
					}
				}
				result = try__2 = new RangeList(ranges);
			}
			return result;
		}

		/**
		 * Recursion stops once slot 0 is written, so the root's null case_ never enters a list.
		 */
		public final void try__2(Range ranges[], int offset) {
			ranges[--offset] = case_;
			if(offset > 0) {
				new__2.try__2(ranges, offset);
			}
		}
	}

	/**
	 * Sums division widths (new__2()) until the first division whose for__2() is non-null; the
	 * prefix is that sum plus its value, e.g. four 8-bit divisions with 4 in the third give 16 + 4
	 * = 20. Every later division must report 0, or InconsistentPrefixException names it and the
	 * one before it.
	 */
	public IPAddressDivisionGrouping(IPAddressDivision divisions[], IPAddressNetwork network) {
		super(divisions);
		if(network == null) {
			throw new NullPointerException(m("ipaddress.error.nullNetwork"));
		}
		this.implements__2 = network;
		int totalBitsExcludingExtended = 0;
		for(int i = 0; i < divisions.length; i++) {
			IPAddressDivision current = divisions[i];
			Integer segPrefix = current.for__2();
			if(segPrefix != null) {
				int prefix = totalBitsExcludingExtended + segPrefix.intValue();
				private_ = AddressDivisionGrouping.O(prefix);
				for(i++; i < divisions.length; i++) {
					IPAddressDivision next = divisions[i];
					Integer otherPrefix = next.for__2();
					if(otherPrefix != null && otherPrefix.intValue() == 0) {
						continue;
					}
					throw new InconsistentPrefixException(divisions[i - 1], next, otherPrefix);
				}
				return;
			}
			totalBitsExcludingExtended += current.new__2();
		}
		private_ = AddressDivisionGroupingBase.volatile_;
	}

	public IPAddressDivisionGrouping(IPAddressDivision[] divisions, boolean checkPrefix) {
		super(divisions, checkPrefix);
		this.implements__2 = getNetwork();
		if(implements__2 == null) {
			throw new NullPointerException(m("ipaddress.error.nullNetwork"));
		}
	}

	public static RangeList n0() {
		return RangeCache.goto_;
	}

	/**
	 * Single-run list from the root, e.g. o0(2, 3) gives [[2,5]]; the root table has 8 rows, so
	 * startIndex must be below 8.
	 */
	public static RangeList o0(int startIndex, int rangeSize) {
		return instanceof__2.for__2(startIndex, -1, rangeSize).new__2();
	}

	@Override
	public boolean E(AddressDivisionGroupingBase ddg) {
		return ddg instanceof IPAddressDivisionGrouping && super.E(ddg);
	}

	/**
	 * Orders by a() first (false sorts before true); when both sides pass class_(), compares
	 * new__2() minus final_(); otherwise compares getCount().
	 */
	@Override
	public int H(AddressDivisionSeries other) {
		if(!a()) {
			return other.a() ? -1 : 0;
		} else if(!other.a()) {
			return 1;
		}
		if(class_() && other.class_()) {
			int bits1 = final_();
			int bits2 = other.final_();
			return new__2() - bits1 - (other.new__2() - bits2);
		}
		return getCount().compareTo(other.getCount());
	}
	
	@Override
	public boolean c(int prefixLength) {
		return AddressDivisionGroupingBase.native_(this, prefixLength);
	}
	
	/**
	 * False without a prefix length; otherwise the answer of z for that length.
	 */
	@Override
	public boolean class_() {
		Integer length = d();
		if(length == null) {
			return false;
		}
		return z(length);
	}
	
	/**
	 * Without a prefix length this is false; when the network's this_().for__2() holds it is true,
	 * else c decides.
	 */
	@Override
	public boolean const_() {
		Integer prefLen = d();
		if(prefLen == null) {
			return false;
		}
		if(getNetwork().this_().for__2()) {
			return true;
		}
		return c(prefLen);
	}
	
	/**
	 * private_ is null only until first computed; after that it holds the prefix or the volatile_
	 * marker, and the marker is handed back as null.
	 */
	@Override
	public Integer d() {
		Integer result = private_;
		if(result == null) {
			result = AddressDivisionGroupingBase.try__2(this);
			if(result == null) {
				private_ = AddressDivisionGroupingBase.volatile_;
			} else {
				private_ = result;
			}
		} else if(result.intValue() == AddressDivisionGroupingBase.volatile_.intValue()) {
			result = null;
		}
		return result;
	}

	@Override
	public Integer final_() {
		return d();
	}

	/**
	 * Narrows the superclass division to IPAddressDivision; the typed accessors below all delegate
	 * here.
	 */
	@Override
	public IPAddressDivision T(int index) {
		return (IPAddressDivision) super.T(index);
	}

	@Override
	public IPAddressGenericDivision else__3(int index) {
		return T(index);
	}

	@Override
	public IPAddressStringDivision else__2(int index) {
		return T(index);
	}

	@Override
	public AddressDivisionBase g(int index) {
		return T(index);
	}

	@Override
	public AddressGenericDivision else_(int index) {
		return T(index);
	}
	
	@Override
	public IPAddressNetwork getNetwork() {
		return implements__2;
	}

	@Override
	public boolean z(int prefixLength) {
		return AddressDivisionGroupingBase.public_(this, prefixLength);
	}

	/**
	 * Ranges of consecutive full-range divisions, also counting
	 * prefix-block divisions when this grouping is a prefix block.
	 */
	public RangeList p0() {
		if(case_()) {
			return r0(true);
		}
		return q0();
	}

	/**
	 * Ranges of consecutive full-range divisions.
	 */
	public RangeList q0() {
		return r0(false);
	}

	/**
	 * Scans the divisions once, going one tree level down per run, keyed by the run's start, the
	 * previous run's end and its length. With six divisions where 0, 1 and 4 qualify: for__2(0,
	 * -1, 2), then for__2(4, 2, 1), giving [[0,2],[4,5]].
	 */
	public RangeList r0(boolean useBlocks) {
		RangeCache currentCache = instanceof__2;
		int divCount = i();
		int streakLen = 0, startIndex = -1, endIndex = -1, streakStart = -1;
		// Blocks count only when the network's this_().try__2() is false and const_() holds.
		useBlocks &= !getNetwork().this_().try__2() && const_();
		for(int i  = 0; i < divCount; i++) {
			IPAddressDivision div = T(i);
			if(div.extends_() || useBlocks && div.case_() && div.a1(0, div.for__2())) {
				streakLen++;
				if(streakLen == 1) {
					streakStart = i;
				}
				// No later division would close this run, so it is recorded here.
				if(i == divCount - 1) { // streak reaches the last division
					currentCache = currentCache.for__2(streakStart, endIndex, streakLen);
					endIndex = streakStart + streakLen;
					streakLen = 0;
				}
			} else if(streakLen > 0) {
				startIndex = streakStart;
				currentCache = currentCache.for__2(startIndex, endIndex, streakLen);
				endIndex = startIndex + streakLen;
				streakLen = 0;
				startIndex = -1;
			}
		}
		return currentCache.new__2();
	}

}
