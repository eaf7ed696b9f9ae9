DELETE FROM fact
INSERT INTO fact(id, fact, category) VALUES(1, 'Lake Victoria is the largest lake in Africa.', 'GEOGRAPHY')
INSERT INTO fact(id, fact, category) VALUES(2, 'The Nile is the longest river in Africa and starts at Jinja.', 'GEOGRAPHY')
INSERT INTO fact(id, fact, category) VALUES(3, 'A honey bee visits about fifty flowers on one trip.', 'SCIENCE')
