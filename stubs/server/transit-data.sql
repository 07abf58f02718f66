-- Data of the data server stand-in (stubs/server): the schema that the app's queries read, a few
-- city stops, two bus routes and one metro line in both directions, with arrival times for the
-- whole day on weekdays (day 1), Saturdays (2) and Sundays (3).
CREATE TABLE version_table (p_id INTEGER PRIMARY KEY);
INSERT INTO version_table VALUES (72);

CREATE TABLE stops (p_id INTEGER PRIMARY KEY, stop_id TEXT, name_eng TEXT, name_geo TEXT,
    latitude REAL, longitude REAL, type TEXT);
INSERT INTO stops VALUES
    (1, '1001', 'Vake Park - Chavchavadze Ave', 'ვაკის პარკი - ჭავჭავაძის გამზ.', 41.7105, 44.7530, 'bus'),
    (2, '1002', 'Philharmonic - Melikishvili St', 'ფილარმონია - მელიქიშვილის ქ.', 41.7086, 44.7873, 'bus'),
    (3, '1003', 'Rustaveli - Rustaveli Ave', 'რუსთაველი - რუსთაველის გამზ.', 41.7017, 44.7936, 'bus'),
    (4, '1004', 'Freedom Square - Pushkin St', 'თავისუფლების მოედანი - პუშკინის ქ.', 41.6934, 44.8015, 'bus'),
    (5, '1005', 'Avlabari - Ketevan Tsamebuli Ave', 'ავლაბარი - ქეთევან წამებულის გამზ.', 41.6936, 44.8117, 'bus'),
    (6, '1006', 'Marjanishvili - Agmashenebeli Ave', 'მარჯანიშვილი - აღმაშენებლის გამზ.', 41.7096, 44.7968, 'bus'),
    (7, '1007', 'Station Square - Tsinamdzgvrishvili St', 'სადგურის მოედანი - წინამძღვრიშვილის ქ.', 41.7214, 44.7984, 'bus'),
    (8, '1008', 'Didube - Tsereteli Ave', 'დიდუბე - წერეთლის გამზ.', 41.7367, 44.7810, 'bus'),
    (9, '9001', 'Didube - Metro station', 'დიდუბე - მეტროსადგური', 41.7372, 44.7826, 'metro'),
    (10, '9002', 'Station Square - Metro station', 'სადგურის მოედანი - მეტროსადგური', 41.7222, 44.7968, 'metro'),
    (11, '9003', 'Marjanishvili - Metro station', 'მარჯანიშვილი - მეტროსადგური', 41.7094, 44.7984, 'metro'),
    (12, '9004', 'Rustaveli - Metro station', 'რუსთაველი - მეტროსადგური', 41.7013, 44.7952, 'metro'),
    (13, '9005', 'Liberty Square - Metro station', 'თავისუფლების მოედანი - მეტროსადგური', 41.6930, 44.8008, 'metro'),
    (14, '9006', 'Avlabari - Metro station', 'ავლაბარი - მეტროსადგური', 41.6932, 44.8124, 'metro');

CREATE TABLE routes (p_id INTEGER PRIMARY KEY, route_id TEXT, direction TEXT, name_eng TEXT,
    name_geo TEXT, route_param TEXT);
INSERT INTO routes VALUES
    (1, '10', 'A', 'Vake Park', 'ვაკის პარკი', '10'),
    (2, '10', 'B', 'Avlabari', 'ავლაბარი', '10'),
    (3, '37', 'A', 'Didube', 'დიდუბე', '37'),
    (4, '37', 'B', 'Freedom Square', 'თავისუფლების მოედანი', '37'),
    (5, 'M1', 'A', 'Didube', 'დიდუბე', 'M1'),
    (6, 'M1', 'B', 'Avlabari', 'ავლაბარი', 'M1');

CREATE TABLE stop_times (route_id INTEGER REFERENCES routes (p_id),
    stop_id INTEGER REFERENCES stops (p_id), arrival_time TEXT, day INTEGER);

-- The order of the stops along each route direction; not kept in the database.
CREATE TEMP TABLE route_stop (route INTEGER, seq INTEGER, stop INTEGER);
INSERT INTO route_stop VALUES
    (1, 0, 1), (1, 1, 2), (1, 2, 3), (1, 3, 4), (1, 4, 5),
    (2, 0, 5), (2, 1, 4), (2, 2, 3), (2, 3, 2), (2, 4, 1),
    (3, 0, 8), (3, 1, 7), (3, 2, 6), (3, 3, 3), (3, 4, 4),
    (4, 0, 4), (4, 1, 3), (4, 2, 6), (4, 3, 7), (4, 4, 8),
    (5, 0, 9), (5, 1, 10), (5, 2, 11), (5, 3, 12), (5, 4, 13), (5, 5, 14),
    (6, 0, 14), (6, 1, 13), (6, 2, 12), (6, 3, 11), (6, 4, 10), (6, 5, 9);

-- Departures from the first stop every 10 (weekdays), 15 (Saturdays) or 20 (Sundays) minutes
-- from midnight, direction B five minutes later; buses take 3 minutes between stops, the metro 2.
INSERT INTO stop_times (route_id, stop_id, arrival_time, day)
WITH RECURSIVE departure (day, headway, minute) AS (
    SELECT 1, 10, 0 UNION ALL SELECT 2, 15, 0 UNION ALL SELECT 3, 20, 0
    UNION ALL
    SELECT day, headway, minute + headway FROM departure WHERE minute + headway < 1440),
arrival (route, stop, minute, day) AS (
    SELECT rs.route, rs.stop, d.minute + (CASE r.direction WHEN 'A' THEN 0 ELSE 5 END)
           + rs.seq * (CASE WHEN r.route_id LIKE 'M%' THEN 2 ELSE 3 END), d.day
    FROM departure d, route_stop rs JOIN routes r ON r.p_id = rs.route)
SELECT route, stop, printf('%02d:%02d', minute / 60, minute % 60), day
FROM arrival WHERE minute < 1440 ORDER BY day, route, minute;
